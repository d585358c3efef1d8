/*
 * Shows a contact picker built on a GroupedListModel with two sections, app contacts and phone
 * contacts, both created in the constructor and keyed by Identifier objects. Identifier rows use
 * the title layout and String rows use the empty-section layout. The setters fill a section's
 * items or its String placeholder. A TypedSelectionTracker over the same model tracks selected
 * Person rows and forwards each change to the ContactsListener.
 */
package co.welnevo.nelson.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.welnevo.nelson.R;
import co.welnevo.nelson.callback.selection.TypedSelectionTracker;
import co.welnevo.nelson.list.GroupedListModel;
import co.welnevo.nelson.viewholder.BaseViewHolder;
import co.welnevo.nelson.viewholder.EmptyViewHolder;
import co.welnevo.nelson.viewholder.PhoneViewHolder;
import co.welnevo.nelson.viewholder.TitleViewHolder;
import co.welnevo.nelson.viewholder.UserViewHolder;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.data.Entity;
import co.welnevo.nelson.model.data.Identifier;

import java.util.Collection;
import java.util.List;

/**
 * Contacts split into two fixed groups, app contacts and phone contacts. Person rows are tracked
 * for selection by personSelection.
 */
public class ContactsAdapter2 extends DecoratedAdapter
{
  private ContactsListener listener;
  /**
   * Passes each new selection to the current listener; the null check covers a listener cleared by
   * setListener(null).
   */
  private final TypedSelectionTracker.SelectionListener<Person> selectionListener
      = new TypedSelectionTracker.SelectionListener<Person>()
  {
    @Override
    public void onSelectionChanged(Collection<Person> selected) {
      if (listener != null) {
        listener.onContactsChanged(selected);
      }
    }
  };

  private final GroupedListModel listModel
      = new GroupedListModel();
  private final TypedSelectionTracker<Person> personSelection;
  private final Identifier nelsonSection;
  private final Identifier phoneSection;

  public ContactsAdapter2() {
    setDataSource(listModel);

    // Only Person items can be selected, and the tracker is then installed as the adapter's
    // decorator.
    personSelection = new TypedSelectionTracker<>(listModel, Person.class);
    setDecorators(personSelection);

    nelsonSection = new Identifier(R.string.nelson_contacts);
    phoneSection = new Identifier(R.string.phone_contacts);
    // Both sections are registered before any setter below targets them through the same
    // Identifier keys.
    listModel.ensureGroup(nelsonSection);
    listModel.ensureGroup(phoneSection);
  }

  @Override
  protected BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View view;
    switch (viewType) {
      case 1:
        view = inflater.inflate(R.layout.item_invitable_user, parent, false);
        return new UserViewHolder(view);
      case 2:
        view = inflater.inflate(R.layout.item_invitable_contact, parent, false);
        return new PhoneViewHolder(view);
      case 3:
        view = inflater.inflate(R.layout.item_polls_section, parent, false);
        return new TitleViewHolder(view);
      case 4:
        view = inflater.inflate(R.layout.item_section_empty_view, parent, false);
        return new EmptyViewHolder(view);
      default:
        throw new IllegalArgumentException("view type not supported: "
            + viewType);
    }
  }

  @Override
  public int getItemViewType(int position) {
    Object item = listModel.get(position);
    // Entity is tested before Person, so an item that is both gets the phone-contact layout.
    if (item instanceof Entity) {
      return 2;
    }
    else if (item instanceof Person) {
      return 1;
    }
    else if (item instanceof Identifier) {
      return 3;
    }
    else if (item instanceof String) {
      return 4;
    }
    else {
      // Unknown items get -1, which createItemViewHolder rejects with IllegalArgumentException.
      return -1;
    }
  }

  public void setPhoneContacts(List<Entity> contacts) {
    // Replaces only the phone section's items; the other section is untouched.
    listModel.setGroupItems(phoneSection, contacts);
  }

  public void setNelsonContacts(List<? extends Person> nelsonContacts) {
    listModel.setGroupItems(nelsonSection, nelsonContacts);
  }

  public void setPhoneSectionTitle(String title) {
    listModel.setGroupPlaceholder(phoneSection, title);
  }

  public void setNelsonSectionTitle(String title) {
    listModel.setGroupPlaceholder(nelsonSection, title);
  }

  public Collection<Person> getUsers() {
    // Returns the current selection as held by the tracker.
    return personSelection.getSelected();
  }

  public void setListener(ContactsListener listener) {
    this.listener = listener;
    // The tracker's listener is attached only here, so selection changes before the first
    // setListener call are not reported.
    personSelection.setListener(selectionListener);
  }

  public interface ContactsListener {
    void onContactsChanged(Collection<Person> contacts);
  }
}
