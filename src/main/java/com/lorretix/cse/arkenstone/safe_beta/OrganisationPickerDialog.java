/*
 * A dialog that lists organisation names in a scrolling list, narrows them as the user types in a
 * search box that ignores case, and reports a tapped name to one static listener before closing.
 * The names come from the static organisationList, which must be filled before the view is
 * created. That list is sorted in place, with one special-cased name placed first. Every change to
 * what is shown goes through refreshList, which swaps a new list into the adapter and puts in a
 * one-row placeholder when nothing matches.
 */
package com.lorretix.cse.arkenstone.safe_beta;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorretix.cse.arkenstone.safe_beta.prefs.AppConstants;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OrganisationPickerDialog extends DialogFragment {


    /**
     * Shared by all instances and set through setSelectionListener. While it is null, tapping a
     * row does nothing and the dialog stays open.
     */
    static OrganisationSelectionListener selectionListener;
    /**
     * Read by onViewCreated and by the search filter. It is sorted in place there, so the caller's
     * own list changes order too.
     */
    public static ArrayList<String> organisationList;
    public OrganisationAdapter adapter;
    private RecyclerView organisationListView;
    private EditText searchInput;

    /**
     * Packs the title and list into the fragment arguments. onViewCreated reads the title back,
     * with a fallback when it is absent.
     */
    public static OrganisationPickerDialog newInstance(String title, ArrayList<String> organisationList) {
        OrganisationPickerDialog frag = new OrganisationPickerDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArrayList("orgList",organisationList);
        frag.setArguments(args);
        return frag;
    }

    public static void setSelectionListener(OrganisationSelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * Hands the adapter a new list reference instead of editing the old one, so the list passed
     * in, including organisationList itself, is never emptied. An empty input is replaced by a new
     * list holding only AppConstants.noMatchMessage, which leaves the caller's empty list
     * untouched.
     */
    private void refreshList(ArrayList<String> newOrgList){
        adapter.clearOrganisations();

        if(newOrgList.size() ==0){
            // show a placeholder entry without altering the caller's list
            newOrgList = new ArrayList<String>();
            newOrgList.add(AppConstants.noMatchMessage);
        }
        adapter.setOrganisations(newOrgList);
        // The whole backing list is swapped, so a full data-set change is the event that applies.
        adapter.notifyDataSetChanged();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets a tap outside the dialog cancel it.
        getDialog().setCanceledOnTouchOutside(true);
        return inflater.inflate(R.layout.dialog_organisation_picker, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {

            organisationListView = view.findViewById(R.id.lv_orgList);
            organisationListView.setLayoutManager(new LinearLayoutManager(getActivity()));

            adapter = new OrganisationAdapter(getActivity(),organisationList);
            organisationListView.setAdapter(adapter);

            // Sorts in natural string order, except that one name always comes first. For example,
            // B, that name, A becomes that name, A, B. Checking equality first keeps compare at 0
            // when both arguments are that name.
            Collections.sort(organisationList, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    if (o1.equals(o2))
                        return 0;
                    if (o1.equals("IITB")) {
                        return -1;
                    }
                    if (o2.equals("IITB")) {
                        return 1;
                    }
                    return o1.compareTo(o2);
                }
            });

            // Runs after the sort so the first display is already ordered. It also turns an empty
            // list into the placeholder row.
            refreshList(organisationList);


        }catch (Exception e){
            // Any failure in the setup above is only logged, and the search box and title below
            // are still wired.
            Log.e("OrganisationDialog",e.getMessage());
        }
        searchInput = view.findViewById(R.id.et_search_organisation);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

                // Clearing the box restores the full list.
                if (s.length() == 0) {
                    refreshList(organisationList);
                } else {

                    ArrayList<String> newOrgList = new ArrayList<String>();
                    // Both sides are upper-cased, so matching ignores case: typing ab matches Cab
                    // anywhere in the name. Matches keep the order of organisationList.
                    String str = s.toString().toUpperCase();
                    for (String str2 : organisationList) {
                        if (str2.toUpperCase().contains(str)) {
                            newOrgList.add(str2);
                        }
                    }
                    refreshList(newOrgList);
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Falls back to "Enter Name" when no title argument was given.
        String title = getArguments().getString("title", "Enter Name");
        getDialog().setTitle(title);

    }


    interface OrganisationSelectionListener {
        void onOrganisationSelected(String orgName);
    }
    /**
     * Holds the list it was given by reference and never copies or edits it.
     */
    public class OrganisationAdapter extends RecyclerView.Adapter<OrganisationAdapter.OrganisationViewHolder> {
        private ArrayList<String> organisations;

        public OrganisationAdapter(Context context, ArrayList<String> organisations) {

            this.organisations = organisations;

        }

        @Override
        public int getItemCount() {
            return organisations.size();
        }

        public void setOrganisations(ArrayList<String> organisations){
            this.organisations = organisations;
        }

        /**
         * Replaces the reference instead of clearing it, so a list passed in earlier keeps its
         * contents.
         */
        public void clearOrganisations(){
            this.organisations = new ArrayList<String>();
        }

        @Override
        public void onBindViewHolder(OrganisationAdapter.OrganisationViewHolder holder, final int position) {
            holder.bind(organisations.get(position));

        }

        @Override
        public OrganisationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View orgView = LayoutInflater.from(parent.getContext()).inflate(R.layout.organisation_list_card, parent, false);
            return new OrganisationViewHolder(orgView);
        }

        class OrganisationViewHolder extends RecyclerView.ViewHolder {
            TextView label;

            public OrganisationViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * A recycled holder is bound again each time it is reused, so both branches set the
             * background. This undoes the grey left by an earlier placeholder row.
             */
            public void bind(final String organisation) {

                label = (TextView) itemView.findViewById(R.id.spinner_id);
                label.setText(organisation);

                if(organisation.equals(AppConstants.noMatchMessage)){
                    label.setBackgroundColor(Color.GRAY);
                }
                else{
                    label.setBackgroundColor(Color.WHITE);
                }

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The label text is this row's organisation, set by bind.
                        String selectedOrg = label.getText().toString();
                        if (selectionListener != null) {
                            // The placeholder row is not reported to the listener. A toast appears
                            // only when the full list is empty, not when a search finds nothing.
                            if(!selectedOrg.equals(AppConstants.noMatchMessage))
                                selectionListener.onOrganisationSelected(selectedOrg);
                            else{
                                if(organisationList.size() ==0)
                                    Toast.makeText(OrganisationPickerDialog.this.getContext(), "No Organisation Found", Toast.LENGTH_LONG).show();
                            }
                            // Dismisses after any tap while a listener is set, placeholder row
                            // included.
                            OrganisationPickerDialog.this.getDialog().dismiss();

                        }
                    }
                });
            }
        }
    }

}
