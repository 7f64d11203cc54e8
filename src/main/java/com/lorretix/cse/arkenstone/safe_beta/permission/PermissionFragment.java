/*
 * Shows a list of requested permissions, each with an icon for its current granted state, and lets
 * the user request them one by one or all at once. The names "vpn" and "overlay" are special
 * entries with their own check and request paths through LocalVPNService and PermissionUtils.
 * Every other name is treated as an Android permission string. Each onResume re-checks everything:
 * if every permission is granted it calls the callback with true, otherwise it redraws the rows so
 * the icons match the current state. The permission list has to arrive through newInstance's
 * arguments, and setCallback is optional. Cancel hides the host container and pops the back stack
 * without calling the callback.
 */
package com.lorretix.cse.arkenstone.safe_beta.permission;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.lorretix.cse.arkenstone.safe_beta.prefs.PermissionUtils;
import com.lorretix.cse.arkenstone.safe_beta.vpn.LocalVPNService;
import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.ArrayList;

public class PermissionFragment extends Fragment {

    /**
     * Read from the arguments in onViewCreated, and the adapter holds this same list object.
     */
    ArrayList<String> permissions;
    /**
     * May stay null, in which case a successful check notifies nobody.
     */
    PermissionCallback callback;
    PermissionAdapter adapter;

    /**
     * Set in onViewCreated and reused by grantPermissions, which hides this view's parent.
     */
    View rootView;

    private RecyclerView permissionList;
    private Button grantAllButton;
    private Button checkAgainButton;
    private Button cancelButton;


    /**
     * Returns true only when the list is non-empty and every entry passes its own check. For
     * example, ["vpn", "android.permission.CAMERA"] needs both the VPN permission and the camera
     * grant.
     */
    public static boolean hasAllPermissions(Activity activity, ArrayList<String> permissions){

        // An empty list counts as not granted, so an empty request never triggers the callback.
        if (permissions.size() == 0) return false;

        // "vpn" and "overlay" are special permissions with their own checks
        if (permissions.contains("vpn") && !LocalVPNService.hasVpnPermission(activity)) return false;
        if(permissions.contains("overlay") && !PermissionUtils.hasOverlayPermission(activity)) return false;

        // "vpn" and "overlay" were already checked above, so the loop skips them rather than
        // passing them to isPermissionGranted.
        for (String permission: permissions) {
            if (permission.equals("vpn")) continue;
            if (permission.equals("overlay")) continue;
            if (!PermissionUtils.isPermissionGranted(permission, activity)) return false;
        }

        return true;
    }

    private void onCheckAgainClicked(View v){
        // Re-runs the resume check: it reports success if everything is now granted, or redraws
        // the icons otherwise.
        this.onResume();
    }

    private void onCancelClicked(View v){
        // Cancel reuses grantPermissions, which hides the container and pops the back stack. The
        // callback is not called.
        grantPermissions();
    }

    private void onGrantAllClicked(View v){
        adapter.grantAll();
    }

    /**
     * Stores the list under "permissions", which onViewCreated reads back. A fragment created any
     * other way has no arguments there.
     */
    public static PermissionFragment newInstance(ArrayList<String> permissions){
        PermissionFragment permissionFragment = new PermissionFragment();

        Bundle bundle = new Bundle();
        bundle.putStringArrayList("permissions", permissions);

        permissionFragment.setArguments(bundle);

        return permissionFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view itself.
        View view = inflater.inflate(R.layout.fragment_permission, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs after onViewCreated, so permissions and adapter are set by now. It runs
        // again whenever the fragment resumes, for example after a permission request screen
        // closes, so the result is checked fresh each time.
        if (hasAllPermissions(getActivity(), permissions)){
            // This can fire on every resume while all permissions stay granted, so the callback
            // may run more than once.
            if (callback != null) {
                callback.onResult(true);
            }
        } else {
            // Rebinding every row re-reads each permission's state and updates its icon.
            adapter.notifyDataSetChanged();
        }
    }


    public void grantPermissions(){

        // Hides the parent FrameLayout before leaving, mirroring the VISIBLE set in onViewCreated.
        rootView = setViewVisibility(rootView, View.INVISIBLE);
        androidx.fragment.app.FragmentManager fm = getActivity().getSupportFragmentManager();

        // Pops the top back stack entry, which closes this fragment only if it was added with
        // addToBackStack.
        fm.popBackStack();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Makes the host container visible again, since grantPermissions hides it.
        rootView = setViewVisibility(view, View.VISIBLE);

        permissionList = (RecyclerView) view.findViewById(R.id.lv_permission_list);
        grantAllButton = (Button) view.findViewById(R.id.btn_grant_all);
        checkAgainButton = (Button) view.findViewById(R.id.btn_check_again);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);

        permissions = this.getArguments().getStringArrayList("permissions");
        // The adapter gets the same list object, so both see the same entries.
        adapter = new PermissionAdapter(getActivity(), permissions);

        permissionList.setAdapter(adapter);
        permissionList.setLayoutManager(new LinearLayoutManager(getActivity()));

        checkAgainButton.setOnClickListener(this::onCheckAgainClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
        grantAllButton.setOnClickListener(this::onGrantAllClicked);
    }

    public void setCallback(PermissionCallback callback){
        this.callback = callback;
    }

    /**
     * Changes the parent's visibility, not the view's own. If the parent is null or not a
     * FrameLayout, nothing changes because the cast exception is swallowed. The view is returned
     * unchanged.
     */
    View setViewVisibility (View view, int visibility) {
        try {
            FrameLayout parent = (FrameLayout) view.getParent();
            if (parent != null)
                parent.setVisibility(visibility);
        } catch (Exception ignored){
        }

        return view;
    }

    /**
     * An inner class, so rows can reach the fragment's activity and resources when checking and
     * requesting permissions.
     */
    public class PermissionAdapter extends RecyclerView.Adapter<PermissionAdapter.PermissionViewHolder> {

        /**
         * Shadows the fragment's field of the same name but refers to the same list passed from
         * onViewCreated.
         */
        private ArrayList<String> permissions;

        public PermissionAdapter(Context context, ArrayList<String> permissions) {
            this.permissions = permissions;
            notifyDataSetChanged();
        }

        class PermissionViewHolder extends RecyclerView.ViewHolder{

            TextView titleView;
            TextView detailView;
            SpinKitView spinner;
            ImageButton iconButton;

            public PermissionViewHolder(@NonNull View itemView) {
                super(itemView);
            }

            private void onButtonClick(String permission, View view){
                requestPermission(permission);
            }

            /**
             * Looks up the row views, then sets the title, the explanation string and a check or
             * not-interested icon for the given name. The state is read fresh on each bind, so
             * notifyDataSetChanged in onResume keeps the icons current.
             */
            public void bind(String permission){
                titleView = (TextView) itemView.findViewById(R.id.permission_title);
                detailView = (TextView) itemView.findViewById(R.id.permission_detail);
                spinner = (SpinKitView) itemView.findViewById(R.id.permission_spinkit);

                iconButton = (ImageButton) itemView.findViewById(R.id.permission_button);

                switch (permission){
                    case "android.permission.ACCESS_FINE_LOCATION":
                        titleView.setText("Location");
                        detailView.setText(R.string.permission_dialog_location);

                        if (PermissionUtils.isPermissionGranted(permission, PermissionFragment.this.getActivity())){
                            iconButton.setImageDrawable(PermissionFragment.this.getResources().getDrawable(R.drawable.ic_baseline_check_circle_24));
                        } else {
                            iconButton.setImageDrawable(PermissionFragment.this.getResources().getDrawable(R.drawable.ic_baseline_not_interested_24));
                        }

                        break;
                    case "android.permission.CAMERA":
                        titleView.setText("Camera");
                        detailView.setText(R.string.permission_dialog_camera);

                        if (PermissionUtils.isPermissionGranted(permission, PermissionFragment.this.getActivity())){
                            iconButton.setImageDrawable(PermissionFragment.this.getResources().getDrawable(R.drawable.ic_baseline_check_circle_24));
                        } else {
                            iconButton.setImageDrawable(PermissionFragment.this.getResources().getDrawable(R.drawable.ic_baseline_not_interested_24));
                        }

                        break;
                    case "overlay":
                        titleView.setText("Screen Overlay");
                        detailView.setText(R.string.permission_dialog_overlay);

                        if (PermissionUtils.hasOverlayPermission(PermissionFragment.this.getActivity())){
                            iconButton.setImageDrawable(PermissionFragment.this.getResources().getDrawable(R.drawable.ic_baseline_check_circle_24));
                        } else {
                            iconButton.setImageDrawable(PermissionFragment.this.getResources().getDrawable(R.drawable.ic_baseline_not_interested_24));
                        }

                        break;
                    case "android.permission.WRITE_EXTERNAL_STORAGE":
                    // Both storage permission names share the same "Storage" row text.
                    case "android.permission.READ_MEDIA_IMAGES":
                        titleView.setText("Storage");
                        detailView.setText(R.string.permission_dialog_storage);

                        if (PermissionUtils.isPermissionGranted(permission, PermissionFragment.this.getActivity())){
                            iconButton.setImageDrawable(PermissionFragment.this.getResources().getDrawable(R.drawable.ic_baseline_check_circle_24));
                        } else {
                            iconButton.setImageDrawable(PermissionFragment.this.getResources().getDrawable(R.drawable.ic_baseline_not_interested_24));
                        }

                        break;
                    case "android.permission.BLUETOOTH_CONNECT":
                        titleView.setText("Blutooth");
                        detailView.setText(R.string.permission_dialog_bluetooth);

                        if (PermissionUtils.isPermissionGranted(permission, PermissionFragment.this.getActivity())){
                            iconButton.setImageDrawable(PermissionFragment.this.getResources().getDrawable(R.drawable.ic_baseline_check_circle_24));
                        } else {
                            iconButton.setImageDrawable(PermissionFragment.this.getResources().getDrawable(R.drawable.ic_baseline_not_interested_24));
                        }

                        break;
                    case "android.permission.READ_PHONE_STATE":
                        titleView.setText("Phone");
                        detailView.setText(R.string.permission_dialog_phone_state);

                        if (PermissionUtils.isPermissionGranted(permission, PermissionFragment.this.getActivity())){
                            iconButton.setImageDrawable(PermissionFragment.this.getResources().getDrawable(R.drawable.ic_baseline_check_circle_24));
                        } else {
                            iconButton.setImageDrawable(PermissionFragment.this.getResources().getDrawable(R.drawable.ic_baseline_not_interested_24));
                        }

                        break;
                    // VPN state is checked through LocalVPNService rather than PermissionUtils,
                    // matching how hasAllPermissions treats "vpn".
                    case "vpn":
                        titleView.setText("VPN");
                        detailView.setText(R.string.permission_dialog_vpn);

                        if (LocalVPNService.hasVpnPermission(PermissionFragment.this.getActivity())){
                            iconButton.setImageDrawable(PermissionFragment.this.getResources().getDrawable(R.drawable.ic_baseline_check_circle_24));
                        } else {
                            iconButton.setImageDrawable(PermissionFragment.this.getResources().getDrawable(R.drawable.ic_baseline_not_interested_24));
                        }

                        break;
                }

                // The same listener goes on both the icon and the whole row, so tapping anywhere
                // on the row requests that permission.
                View.OnClickListener onClickListener =(view) -> this.onButtonClick(permission, view);

                iconButton.setOnClickListener(onClickListener);
                itemView.setOnClickListener(onClickListener);
            }


        }

        @Override
        public int getItemCount() {
            return permissions.size();
        }

        /**
         * "vpn" and "overlay" are requested first through their own flows, then every other name
         * is sent as one batch. For example, ["vpn", "overlay", "android.permission.CAMERA"]
         * starts the VPN request, then the overlay request, then a batch containing only CAMERA.
         */
        public void grantAll(){
            if (permissions.size() == 0) return;

            if (permissions.contains("vpn")){
                requestPermission("vpn");
            }

            if (permissions.contains("overlay")){
                requestPermission("overlay");
            }

            // Works on a copy so that removing the special names leaves the adapter's and the
            // fragment's shared list untouched.
            ArrayList<String> permissionsCopy = new ArrayList<String>(this.permissions);

            // remove(Object) drops only the first match and does nothing when the name is absent.
            permissionsCopy.remove("vpn");
            permissionsCopy.remove("overlay");

            PermissionUtils.requestPermissionList(PermissionFragment.this.getActivity(), permissionsCopy);
        }

        /**
         * Names not listed here are ignored, so tapping their rows does nothing.
         */
        public void requestPermission(String permission){
            // The six Android permission names each go through a single PermissionUtils request,
            // while "vpn" and "overlay" open their own request flows.
            switch (permission){
                case "vpn":
                    LocalVPNService.requestVpnPermission(PermissionFragment.this.getActivity());
                    break;

                case "android.permission.CAMERA":
                case "android.permission.ACCESS_FINE_LOCATION":
                case "android.permission.WRITE_EXTERNAL_STORAGE":
                case "android.permission.READ_PHONE_STATE":
                case "android.permission.READ_MEDIA_IMAGES":
                case "android.permission.BLUETOOTH_CONNECT":
                    PermissionUtils.requestPermission(PermissionFragment.this.getActivity(), permission);
                    break;

                case "overlay":
                    PermissionUtils.requestOverlayPermission(PermissionFragment.this.getActivity());
            }
        }

        @Override
        public void onBindViewHolder(@NonNull PermissionViewHolder holder, int position) {
            // The position indexes the shared permissions list, whose size getItemCount reports.
            holder.bind(permissions.get(position));
        }

        @NonNull
        @Override
        public PermissionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.permission_list_card, parent, false);

            return new PermissionViewHolder(view);
        }
    }

}
