/*
 * Shows the branches for a district passed in the launching intent. onCreate reads the district
 * and binds the list view, then loadBranches fetches the branches with getBranch. It attaches a
 * BranchAdapter that both renders the rows and handles row clicks. A row click or a row's map
 * button fills the activity's intent field with the branch's name, address, phone, fax and
 * coordinates, then starts AddPropertyNoteNearByActivity. Tapping the phone text dials it, and
 * each creation logs a branch list hit.
 */
package com.brilalix.mortgage.android.hk.branch;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalix.mortgage.android.hk._AbstractActivity;
import com.brilalix.mortgage.android.hk.hitrate.HitRateManager;
import com.brilalix.mortgage.android.hk.hitrate.HitRateType;
import com.brilalix.mortgage.android.hk.util.PhoneDialer;
import com.brilalix.mortgage.android.hk.propertynote.AddPropertyNoteNearByActivity;
import com.brilalix.mortgage.android.hk.share.BranchObject;
import com.ncbhk.mortgage.android.hk.R;

import java.util.ArrayList;

public class BranchLocaterActivity extends _AbstractActivity implements View.OnClickListener {

    /**
     * Renders branch rows and also serves as the list's item click listener; it holds the same
     * list object that the activity keeps.
     */
    public class BranchAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private Context context;

        private ArrayList<BranchObject> branches;

        public BranchAdapter(Context pcontext, ArrayList<BranchObject> branches) {
            context = pcontext;
            this.branches = branches;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list shows nothing instead of failing.
            return branches == null ? 0 : branches.size();
        }

        @Override
        public Object getItem(int position) {
            return branches == null ? null : branches.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            final BranchObject branch = branches.get(position);
            // View holder pattern: a new row is inflated and its child views are found once, then
            // cached in the tag so recycled rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                LinearLayout layout = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.branchitem, null);
                holder.mapButton = (ImageView) layout.findViewById(R.id.btnMap);
                holder.nameText = (TextView) layout.findViewById(R.id.txtName);
                holder.addressText = (TextView) layout.findViewById(R.id.txtAddress);
                holder.telText = (TextView) layout.findViewById(R.id.txtTel);
                holder.faxText = (TextView) layout.findViewById(R.id.txtFax);
                layout.setTag(holder);
                convertView = layout;
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (position < getCount()) {
                holder.nameText.setText(branch.strname);

                holder.addressText.setText(branch.straddress);

                holder.telText.setText(branch.strtel);

                holder.faxText.setText(branch.strfax);

                holder.mapButton.setVisibility(View.VISIBLE);
                // Listeners are set again on every bind because a recycled row would otherwise
                // keep acting on the branch it was first built for.
                holder.telText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhoneDialer.dialNumber(_self, branch.strtel);
                    }
                });

                holder.mapButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The map button sends the row's own position. The activity's single
                        // intent object is reused, so each key is overwritten on every tap.
                        intent.putExtra("position", position);
                        intent.putExtra("branchname", branch.strname);
                        intent.putExtra("branchaddress", branch.straddress);
                        intent.putExtra("branchtel", branch.strtel);
                        intent.putExtra("branchfax", branch.strfax);
                        intent.putExtra("branchlat", branch.strgpslat);
                        intent.putExtra("branchlng", branch.strgpslng);
                        intent.putExtra("frompage", "branch");

                        intent.setClass(_self, AddPropertyNoteNearByActivity.class);
                        startActivity(intent);
                    }

                });
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A row click always sends position 0, whichever row was tapped, while the branch
            // details still come from the tapped position.
            intent.putExtra("position", 0);
            intent.putExtra("branchname", branches.get(position).strname);
            intent.putExtra("branchaddress", branches.get(position).straddress);
            intent.putExtra("branchtel", branches.get(position).strtel);
            intent.putExtra("branchfax", branches.get(position).strfax);
            intent.putExtra("branchlat", branches.get(position).strgpslat);
            intent.putExtra("branchlng", branches.get(position).strgpslng);
            intent.putExtra("frompage", "branch");

            intent.setClass(_self, AddPropertyNoteNearByActivity.class);
            startActivity(intent);
        }

        class ViewHolder {
            ImageView mapButton;

            TextView nameText;

            TextView addressText;

            TextView telText;

            TextView faxText;
        }

    }

    ListView branchListView;

    String district;

    BranchAdapter adapter;

    private ArrayList<BranchObject> branches;

    /**
     * Must run after findView because it uses branchListView; each call replaces any earlier list
     * and adapter.
     */
    private void loadBranches() {
        branches = getBranch(district);
        adapter = new BranchAdapter(_self, branches);

        branchListView.setAdapter(adapter);

        branchListView.setOnItemClickListener(adapter);
    }

    private void findView() {
        branchListView = (ListView) findViewById(R.id.listBranch);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_branchlocater);

        // Null when the extra is absent; it is passed to getBranch unchanged.
        district = getIntent().getStringExtra("district");

        // findView comes first so branchListView is set before loadBranches uses it.
        findView();
        setListener();
        loadBranches();

        // Runs on every onCreate, so recreating the activity, for example after rotation, logs
        // another hit.
        HitRateManager.getInstance().logHit(_self, HitRateType.branch_list.branch_list.name(), HitRateType.branch_list.branch_list_section.name());
    }

    private void setListener() {
    }

}
