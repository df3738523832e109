package com.brivalor.stdapp;

/**
 * Contacts of the selected station, plus the support e-mail row.
 */
public class ContactRecyclerFragment extends com.brivalor.tritonapp.ContactRecyclerFragment {

    @Override
    public int getSupportEmailLabelId() {
        return R.string.tritonApp_contacts_support_label;
    }

    @Override
    protected int getLayout() {
        return R.layout.stdapp_contacts;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.stdapp_contacts_item;
    }
}
