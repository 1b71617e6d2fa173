/*
 * Binds a list of drawable resource ids to image rows of one fixed width and the parent's full
 * height; setWidth changes that width and rebinds every row.
 */
package com.lanrinex.tyusbsdk.pulse.util;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanrinex.zhimai.R;

public class MaiFlowAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

    private int width;

    public MaiFlowAdapter(int width) {
        super(R.layout.item_mai_flow);
        this.width = width;
    }

    @Override
    protected void convert(BaseViewHolder helper, Integer item) {
        ImageView imageView = helper.getView(R.id.iv_flow);
        imageView.setImageResource(item);
        // The row's existing params are changed in place, so setWidth(300) makes every row 300 px
        // wide whatever item_mai_flow declares.
        ViewGroup.LayoutParams layoutParams = helper.itemView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        helper.itemView.setLayoutParams(layoutParams);

    }

    public void setWidth(int width) {
        this.width = width;
        // Rebinding all rows makes convert apply the new width to views already on screen.
        this.notifyDataSetChanged();
    }
}
