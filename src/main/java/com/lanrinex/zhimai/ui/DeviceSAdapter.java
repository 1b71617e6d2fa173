/*
 * Shows scanned BLE devices as a single-choice list with a check icon on the chosen row. The
 * chosen row is held as an adapter position in mPosition, and each BleDeviceD's selected flag is
 * kept in line with it on every bind and click. The host must pass the RecyclerView through
 * setRecycler so a click can reach the previously chosen row, and may set an
 * OnConnectClickListener to hear when a lone device is picked.
 */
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

public class DeviceSAdapter extends RecyclerView.Adapter<DeviceSAdapter.ViewHolder> {

    /**
     * Adapter position of the chosen row, or -1 when none is chosen; setPosition changes it
     * without refreshing any row.
     */
    private int mPosition = -1;
    private List<BleDeviceD> mDeviceS = new ArrayList<>();
    private OnConnectClickListener onConnectClickListener;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choose_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        BleDeviceD bleDevice = mDeviceS.get(position);
        viewHolder.tvDevice.setText(bleDevice.mDevice.getName());
        // The flag is recomputed from mPosition on each bind, so a row whose icon was not updated
        // while off screen is right when bound again.
        if (mPosition == viewHolder.getAdapterPosition()) {
            bleDevice.selected = true;
            viewHolder.ivChoose.setImageResource(R.drawable.ic_check);
        } else {
            bleDevice.selected = false;
            viewHolder.ivChoose.setImageResource(R.drawable.ic_uncheck);
        }
        viewHolder.itemView.setOnClickListener(new OnClickNoDoubleListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // Uses the position at click time rather than the one captured at bind time.
                int position = viewHolder.getAdapterPosition();
                if (mPosition == position) {
                    viewHolder.ivChoose.setImageResource(R.drawable.ic_uncheck);
                    bleDevice.selected = false;
                    mPosition = -1;
                } else {
                    if (mPosition == -1) {
                        mPosition = position;
                        viewHolder.ivChoose.setImageResource(R.drawable.ic_check);
                        bleDevice.selected = true;
                        // With exactly one device listed, choosing it fires the connect callback
                        // at once; with more devices no callback fires here.
                        if (getItemCount() == 1 && onConnectClickListener != null) {
                            onConnectClickListener.onConnectClick();
                        }
                    } else {
                        // Switching from another row needs mRecycler already set. The old holder
                        // is null when that row is not laid out, so only its data flag is cleared
                        // and its icon is fixed on the next bind.
                        ViewHolder holder = (ViewHolder) mRecycler.findViewHolderForLayoutPosition(mPosition);
                        bleDevice.selected = true;
                        mDeviceS.get(mPosition).selected = false;
                        if (holder != null) {
                            holder.ivChoose.setImageResource(R.drawable.ic_uncheck);
                        }
                        mPosition = position;
                        viewHolder.ivChoose.setImageResource(R.drawable.ic_check);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDeviceS.size();
    }

    public void addData(BleDeviceD device) {
        if (mDeviceS == null){
            mDeviceS = new ArrayList<>();
        }
        mDeviceS.add(device);
        // Rebinds every row, so the icons are redrawn from mPosition.
        notifyDataSetChanged();
    }

    public List<BleDeviceD> getData() {
        // Returns the adapter's own list, not a copy.
        return mDeviceS;
    }

    public void setOnConnectClickListener(OnConnectClickListener onConnectClickListener) {
        this.onConnectClickListener = onConnectClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivChoose;
        public TextView tvDevice;

        public ViewHolder(View itemView) {
            super(itemView);
            ivChoose = itemView.findViewById(R.id.iv_choose);
            tvDevice = itemView.findViewById(R.id.tv_device);
        }
    }

    public interface OnConnectClickListener {
        void onConnectClick();
    }

    private RecyclerView mRecycler;

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public void setRecycler(RecyclerView mRecycler) {
        this.mRecycler = mRecycler;
    }
}
