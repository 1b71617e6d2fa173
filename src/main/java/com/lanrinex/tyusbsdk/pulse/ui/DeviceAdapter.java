/*
 * Lists BleDeviceS entries with a single selection held as mPosition (-1 for none) and mirrored
 * into each entry's selected flag. Binding sets the flag and check icon from mPosition. A click
 * clears the tapped row or moves the selection to it, repainting the old row through the
 * RecyclerView given to setRecycler.
 */
package com.lanrinex.tyusbsdk.pulse.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrinex.tyusbsdk.R;
import com.lanrinex.tyusbsdk.pulse.bean.BleDeviceS;
import com.lanrinex.tyusbsdk.pulse.util.OnClickNoDoubleListener;
import com.weldelio.bean.BleDeviceD;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
    private int mPosition = -1;
    private List<BleDeviceS> mDeviceS = new ArrayList<>();
    private RecyclerView mRecycler;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choose_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int i) {
        final BleDeviceS bleDeviceS = mDeviceS.get(i);
        if (bleDeviceS instanceof BleDeviceD) {
            // Only BleDeviceD entries set the text; other BleDeviceS types keep whatever the
            // recycled holder last showed.
            viewHolder.tvDevice.setText(((BleDeviceD) bleDeviceS).mDevice.getName());
        }

        // Binding overwrites selected from mPosition, so a flag set elsewhere is reset on the next
        // bind.
        if (mPosition == viewHolder.getAdapterPosition()) {
            bleDeviceS.selected = true;
            viewHolder.ivChoose.setImageResource(R.drawable.ic_check);
        } else {
            bleDeviceS.selected = false;
            viewHolder.ivChoose.setImageResource(R.drawable.ic_uncheck);
        }
        viewHolder.itemView.setOnClickListener(new OnClickNoDoubleListener() {
            @Override
            public void onNoDoubleClick(View view) {
                int position = viewHolder.getAdapterPosition();
                // Tapping the selected row clears the selection, leaving no row chosen.
                if (mPosition == position) {
                    viewHolder.ivChoose.setImageResource(R.drawable.ic_uncheck);
                    bleDeviceS.selected = false;
                    mPosition = -1;
                } else {
                    if (mPosition != -1) {
                        // Needs setRecycler to have been called. The holder is null when the old
                        // row is off screen; its model flag is still cleared here, so the icon is
                        // corrected when it is next bound.
                        DeviceAdapter.ViewHolder bhChecked = (DeviceAdapter.ViewHolder) mRecycler.findViewHolderForLayoutPosition(mPosition);
                        bleDeviceS.selected = true;
                        mDeviceS.get(mPosition).selected = false;
                        if (bhChecked != null) bhChecked.ivChoose.setImageResource(R.drawable.ic_uncheck);
                        mPosition = position;
                        viewHolder.ivChoose.setImageResource(R.drawable.ic_check);
                    } else {
                        mPosition = position;
                        viewHolder.ivChoose.setImageResource(R.drawable.ic_check);
                        bleDeviceS.selected = true;
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDeviceS.size();
    }

    public void addData(BleDeviceS data) {
        if (this.mDeviceS == null) {
            mDeviceS = new ArrayList<>();
        }
        mDeviceS.add(data);
        // A full refresh per added device rebinds every row, which reapplies mPosition to all
        // icons.
        notifyDataSetChanged();
    }

    public List<BleDeviceS> getData() {
        // Returns the live list, so callers can read each entry's selected flag to find the chosen
        // device.
        return mDeviceS;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvDevice;
        public ImageView ivChoose;

        public ViewHolder(View view) {
            super(view);
            tvDevice = view.findViewById(R.id.tv_device);
            ivChoose = view.findViewById(R.id.iv_choose);
        }
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * Does not notify, so icons change only when rows are next bound.
     */
    public void setPosition(int position) {
        this.mPosition = position;
    }

    public void setRecycler(RecyclerView recyclerView) {
        this.mRecycler = recyclerView;
    }
}
