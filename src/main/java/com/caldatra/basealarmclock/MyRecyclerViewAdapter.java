/*
 * Binds a list of StreamingModel rows into a RecyclerView and passes row taps on to a single
 * listener. onCreateViewHolder inflates the row layout. The ViewHolder looks up its two text views
 * once and registers itself as the row's click handler. onBindViewHolder then fills those views
 * for each position.
 */
package com.caldatra.basealarmclock;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each StreamingModel as a row with its title and, when shouldShowLove is set, a heart. A
 * tap on a row calls the ItemClickListener with the row's position.
 */
public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

    private List<StreamingModel> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * The caller's list is kept by reference and not copied, so getItemCount, onBindViewHolder and
     * getItem all index that same list.
     */
    public MyRecyclerViewAdapter(Context context, List<StreamingModel> data) {
        mInflater = LayoutInflater.from(context);
        mData = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recyclerview_streaming_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        StreamingModel model = mData.get(position);
        holder.textTitle.setText(model.title);
        // GONE rather than INVISIBLE, so a row without a heart leaves no empty space for one.
        holder.textLove.setVisibility(model.shouldShowLove ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Uses the same lookup as onBindViewHolder, so a position from onItemClick maps back to the
     * model shown in that row. An out-of-range position throws, as List.get does.
     */
    public StreamingModel getItem(int position) {
        return mData.get(position);
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        mClickListener = itemClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textTitle;
        TextView textLove;

        ViewHolder(View itemView) {
            super(itemView);
            textTitle = itemView.findViewById(R.id.textStreamingTitle);
            textLove = itemView.findViewById(R.id.textLove);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps before setClickListener has been called are dropped. getAdapterPosition may
            // return -1 for a row that is being removed, and that value is passed on unchanged.
            if (mClickListener != null) {
                mClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
