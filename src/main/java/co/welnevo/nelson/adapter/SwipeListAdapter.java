/*
 * Gives a RecyclerView adapter swipe-to-reveal rows by owning one swipe item manager and
 * forwarding every SwipeItemMangerInterface call to it, so the open and closed state of rows lives
 * only in that manager. Subclasses bind rows and reach swipeManager from their binding code, while
 * callers outside read or change open rows through the methods here.
 */
package co.welnevo.nelson.adapter;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;
import com.daimajia.swipe.interfaces.SwipeItemMangerInterface;
import com.daimajia.swipe.util.Attributes;

import java.util.List;

/**
 * A DecoratedAdapter whose rows swipe. SwipeLayout's manager takes only an adapter that implements
 * SwipeItemMangerInterface, so this one holds the manager and hands each of those calls on to it.
 */
public abstract class SwipeListAdapter extends DecoratedAdapter implements SwipeItemMangerInterface {
    /**
     * Built in the field initialiser with this as its adapter, so it exists before any subclass
     * constructor runs; being final, one manager serves the adapter for its whole life.
     */
    protected final SwipeItemRecyclerMangerImpl swipeManager = new SwipeItemRecyclerMangerImpl(this);

    @Override
    public void openItem(int position) {
        swipeManager.openItem(position);
    }

    @Override
    public void closeItem(int position) {
        swipeManager.closeItem(position);
    }

    @Override
    public void closeAllExcept(SwipeLayout layout) {
        swipeManager.closeAllExcept(layout);
    }

    @Override
    public void closeAllItems() {
        swipeManager.closeAllItems();
    }

    @Override
    public List<Integer> getOpenItems() {
        return swipeManager.getOpenItems();
    }

    @Override
    public List<SwipeLayout> getOpenLayouts() {
        return swipeManager.getOpenLayouts();
    }

    @Override
    public void removeShownLayouts(SwipeLayout layout) {
        swipeManager.removeShownLayouts(layout);
    }

    @Override
    public boolean isOpen(int position) {
        return swipeManager.isOpen(position);
    }

    @Override
    public Attributes.Mode getMode() {
        return swipeManager.getMode();
    }

    @Override
    public void setMode(Attributes.Mode mode) {
        swipeManager.setMode(mode);
    }
}
