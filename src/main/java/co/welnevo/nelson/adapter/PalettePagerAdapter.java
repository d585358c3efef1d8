/*
 * Provides a two-page pager for picking an accent. Page 0 is a color palette, and page 1 is a
 * seven-column grid backed by EmojiAdapter. The adapter creates each page's view when the pager
 * asks for it, adds it to the container, and uses the view itself as the page key. Both pages
 * report to one PaletteListener. Creating page 0 immediately reports the first palette color, so
 * the listener gets a default color without any tap. Re-creating page 0 resets the palette to that
 * first color.
 */
package co.welnevo.nelson.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import co.welnevo.nelson.adapter.callback.ValueListener;
import co.welnevo.nelson.model.data.GiphyImage;

import com.thebluealliance.spectrum.SpectrumPalette;

public class PalettePagerAdapter extends PagerAdapter {

    /**
     * Sixteen opaque ARGB colors, shown in this order; the first is the default selection.
     */
    private static final int PALETTE_COLORS[] = {
            0xfff44336,
            0xffe91e63,
            0xff9c27b0,
            0xff673ab7,
            0xff3f51b5,
            0xff2196f3,
            0xff03a9f4,
            0xff00bcd4,
            0xff009688,
            0xff4caf50,
            0xff8bc34a,
            0xffcddc39,
            0xffffeb3b,
            0xffffc107,
            0xffff9800,
            0xffff5722
    };
    private final Context context;
    private final PaletteListener listener;

    public PalettePagerAdapter(Context context, PaletteListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Stays null for any position other than 0 or 1; getCount keeps the pager within those
        // two.
        View view = null;

        switch (position) {
            case 0: { // the first page holds the SpectrumPalette color picker
                SpectrumPalette palette = new SpectrumPalette(context);
                palette.setColors(PALETTE_COLORS);
                palette.setSelectedColor(PALETTE_COLORS[0]);
                // The default is reported before the user touches anything, each time this page is
                // built.
                listener.onColorSelected(PALETTE_COLORS[0]);

                palette.setOnColorSelectedListener(new SpectrumPalette.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        listener.onColorSelected(color);
                    }
                });

                view = palette;
            }
            break;
            case 1: { // the second page holds a seven-column grid
                RecyclerView recycleView = new RecyclerView(context);
                recycleView.setLayoutManager(new GridLayoutManager(context, 7));
                // The same listener is passed in as the grid's ValueListener<GiphyImage>.
                EmojiAdapter adapter = new EmojiAdapter(listener);
                recycleView.setAdapter(adapter);

                view = recycleView;
            }
            break;
        }

        if (view != null) {
            // The view is added to the container here, because the pager expects instantiateItem
            // to do this itself.
            container.addView(view);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page key is the view itself, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return 2; // 2 pages
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check, matching the view returned from instantiateItem as the page key.
        return view == object;
    }

    public interface PaletteListener extends ValueListener<GiphyImage> {
        void onColorSelected(int color);
    }
}
