package com.lanrinex.zhimai.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weldelio.bean.BleDeviceD;
import com.lanrinex.tyusbsdk.pulse.util.OnClickNoDoubleListener;
import com.lanrinex.zhimai.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A single-choice list. mPosition is the selected adapter position, or -1 for none, and is
 * mirrored into each item's selected flag.
 */
public class DeviceSAdapter extends RecyclerView.Adapter<DeviceSAdapter.ViewHolder> {

    private int mPosition = -1;
    private List<BleDeviceD> mDeviceS = new ArrayList<>();
    private RecyclerView mRecycler;


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivChoose;
        public TextView tvDevice;

        public ViewHolder(View view) {
            super(view);
            ivChoose = view.findViewById(R.id.iv_choose);
            tvDevice = view.findViewById(R.id.tv_device);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choose_device, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        BleDeviceD bleDevice = mDeviceS.get(position);
        viewHolder.tvDevice.setText(bleDevice.mDevice.getName());
        // The flag and the icon are recomputed from mPosition on every bind, so a recycled view
        // never keeps another row's check mark.
        if (mPosition == viewHolder.getAdapterPosition()) {
            bleDevice.selected = true;
            viewHolder.ivChoose.setImageResource(R.drawable.ic_check);
        } else {
            bleDevice.selected = false;
            viewHolder.ivChoose.setImageResource(R.drawable.ic_uncheck);
        }


        viewHolder.itemView.setOnClickListener(new OnClickNoDoubleListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The position is read at click time, since the bound position may have shifted
                // since binding.
                int position = viewHolder.getAdapterPosition();
                if (mPosition == position) {
                    //取消选择
                    viewHolder.ivChoose.setImageResource(R.drawable.ic_uncheck);
                    bleDevice.selected = false;
                    //无选中设备
                    mPosition = -1;
                } else if (mPosition != -1) {//另一个 选中
                    // This is null when the previously selected row is not laid out. Then only its
                    // data flag is cleared here, and its icon updates on its next bind.
                    // setRecycler must have been called first.
                    RecyclerView.ViewHolder bhChecked = mRecycler.findViewHolderForLayoutPosition(mPosition);
                    bleDevice.selected = true;
                    //取消另一个 选中状态
                    mDeviceS.get(mPosition).selected = false;

                    if (bhChecked != null) {
                        ((ViewHolder) bhChecked).ivChoose.setImageResource(R.drawable.ic_uncheck);
                    }
                    mPosition = position;
                    viewHolder.ivChoose.setImageResource(R.drawable.ic_check);
                } else {//选中设备
                    mPosition = position;
                    viewHolder.ivChoose.setImageResource(R.drawable.ic_check);
                    bleDevice.selected = true;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDeviceS.size();
    }

    /**
     * Duplicates are not checked. Each add refreshes the whole list.
     */
    public void addData(BleDeviceD bleDevice) {
        if (mDeviceS == null) {
            mDeviceS = new ArrayList<>();
        }
        mDeviceS.add(bleDevice);
        notifyDataSetChanged();
    }

    /**
     * This returns the backing list itself, so a caller's changes reach the adapter without any
     * notification.
     */
    public List<BleDeviceD> getData() {
        return mDeviceS;
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * No notify happens here, so check marks change only when rows are next bound.
     */
    public void setPosition(int position) {
        mPosition = position;
    }

    public void setRecycler(RecyclerView recycler) {
        mRecycler = recycler;
    }

}
