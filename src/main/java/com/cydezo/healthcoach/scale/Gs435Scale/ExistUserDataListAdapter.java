/*
 * Shows a list of ExistingUser records as rows of the existing_user_list layout in a RecyclerView.
 * The scale name passed to the constructor chooses the row format. For BF720 and SBF73, a row
 * shows a localized user label with the index and initials, a gender icon and the formatted date
 * of birth. For any other name, a row shows only "P" plus the index and a fixed male icon. Tapping
 * a row's header view passes its position and record to the callback the caller supplied.
 */
package com.cydezo.healthcoach.scale.Gs435Scale;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obbetia.connect.healthcoach.R;
import com.obbetia.connect.healthmanager.core.util.Constants;
import com.cydezo.healthcoach.scale.Gs435Scale.Model.ExistingUser;
import com.cydezo.util.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ExistUserDataListAdapter extends RecyclerView.Adapter<ExistUserDataListAdapter.ViewHolder> {

    private final BaseActivity activity;
    private final String currentScaleName;
    private final ArrayList<ExistingUser> existingUsers;

    /**
     * Built from Constants.DATE_FORMAT in the device's default locale. One instance serves every
     * bind in this adapter.
     */
    private SimpleDateFormat sdfDate = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.getDefault());

    /**
     * Implemented by the screen that owns the list, so it learns which stored scale user was
     * tapped.
     */
    public interface OnRecyclerItemClick {
        void onRecyclerItemClick(int pos, ExistingUser existingUser);
    }

    private OnRecyclerItemClick onRecyclerItemClick;

    /**
     * currentScaleName must not be null, because onBindViewHolder calls equalsIgnoreCase on it for
     * every row.
     */
    public ExistUserDataListAdapter(BaseActivity activity, OnRecyclerItemClick onRecyclerItemClick, ArrayList<ExistingUser> existingUsers, String currentScaleName) {
        this.activity = activity;
        this.onRecyclerItemClick = onRecyclerItemClick;
        this.currentScaleName = currentScaleName;
        this.existingUsers = existingUsers;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.existing_user_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final ExistingUser existingUser = existingUsers.get(position);

        // The match ignores case, so "bf720" also qualifies. The scale name is fixed for the
        // adapter's life, so every row takes the same branch.
        if (currentScaleName.equalsIgnoreCase("BF720") || currentScaleName.equalsIgnoreCase("SBF73")) {
            // For example, userIndex 3 with initials "AB" gives the localized label followed by "
            // 3 - AB".
            holder.tvUserNameIndex
                    .setText(activity.getResources().getString(R.string.ExistUserDataList_lbl_user) + " " + Integer.toString(existingUser.userIndex)
                            + " - " + existingUser.initials);
            // A gender value of 0 maps to the male icon. Any other value maps to the female icon.
            holder.ivUserGender.setImageResource(existingUser.gender == 0 ? R.drawable.male_selected : R.drawable.female_selected);
            holder.tvUserDateOfBirth.setText("(" + sdfDate.format(existingUser.dateOfBirth) + ")");
        } else {
            // For example, userIndex 2 is shown as "P2".
            holder.tvUserNameIndex.setText("P" + String.valueOf(existingUser.userIndex));
            holder.ivUserGender.setImageResource(R.drawable.male_selected);
        }

        // A new listener replaces the old one on each bind. It captures the position and record
        // from this bind, and the null check lets the adapter work without a callback.
        holder.recyclerHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onRecyclerItemClick != null)
                    onRecyclerItemClick.onRecyclerItemClick(position, existingUser);
            }
        });
    }

    @Override
    public int getItemCount() {
        return existingUsers.size();
    }

    /**
     * Looks up the row's child views once, when the holder is created, so binding only sets their
     * content.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public LinearLayout recyclerHeaderView;
        public TextView tvUserNameIndex;
        public ImageView ivUserGender;
        public TextView tvUserDateOfBirth;

        public ViewHolder(View view) {
            super(view);
            this.view = view;

            recyclerHeaderView = view.findViewById(R.id.recyclerHeaderView);
            tvUserNameIndex = this.view.findViewById(R.id.tvUserName);
            ivUserGender = this.view.findViewById(R.id.ivUser);
            tvUserDateOfBirth = this.view.findViewById(R.id.tvUserDateOfBirth);
        }
    }

    /**
     * Behaves like ArrayList.get, so a position outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public ExistingUser getItem(int position) {
        return existingUsers.get(position);
    }
}
