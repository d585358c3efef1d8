/*
 * Shows a flat RecyclerView list of Person entries, one item_add_contact row per person. Each row
 * shows the full name and the large profile image loaded through Glide. Tapping a row reports that
 * person to an optional OnContactClickListener. The list may be null, which shows an empty list,
 * and setContacts replaces it and redraws every row.
 */
package co.welnevo.nelson.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.Person;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    private final Context context;
    private final OnContactClickListener listener;
    /**
     * May be null; getItemCount then reports 0, so nothing is bound.
     */
    private List<Person> contacts;

    public ContactAdapter(Context context, List<Person> contacts, OnContactClickListener listener) {
        this.context = context;
        this.contacts = contacts;
        this.listener = listener;
    }

    public void setContacts(List<Person> contacts) {
        // The caller's list is kept by reference, so changing it later without calling setContacts
        // leaves the view out of date.
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_add_contact, parent, false);
        return new ContactViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        // The person is captured as final so the click handler reports this row's person, not
        // whatever the holder shows after recycling.
        final Person person = contacts.get(position);
        holder.nameText.setText(person.getFullName());
        Glide.with(context)
                .load(person.getProfileLargeUrl())
                .into(holder.profileImage);
        // A new listener is set on every bind, replacing the one left from the holder's previous
        // position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, taps are ignored.
                if (listener != null) {
                    listener.onContactClick(person);
                }
            }
        });
    }

    public interface OnContactClickListener {
        void onContactClick(Person candidate);
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private CircleImageView profileImage;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.name);
            profileImage = (CircleImageView) itemView.findViewById(R.id.profile);
        }
    }
}
