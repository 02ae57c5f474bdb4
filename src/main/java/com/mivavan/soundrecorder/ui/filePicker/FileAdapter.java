/*
 * Lists folders in a RecyclerView. Position 0 is always a fixed "..." row, and each BaseFile in
 * the data list follows it in order. Both row kinds inflate the same layout. Row clicks go to an
 * optional FileClickListener: the up row calls onBack, a folder row's body calls onClick and its
 * select button calls onSelect. setData replaces the whole list and refreshes every row.
 */
package com.mivavan.soundrecorder.ui.filePicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hootapps.soundrecorder.R;

import java.util.ArrayList;

public class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private ArrayList<BaseFile> mData;
    private FileClickListener mListener;

    public FileAdapter(Context context, ArrayList<BaseFile> data) {
        mContext = context;
        mData = data;
    }

    @Override
    public int getItemCount() {
        // The extra item is the up row, so null data still gives 1 row and three folders give 4.
        return 1 + (mData == null ? 0 : mData.size());
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the up row at position 0; every later position is type 2, a folder row.
        if (position == 0) return 1;
        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.file_picker_item, parent, false);
        // Both types use the same layout; only the holder class decides how the row behaves.
        if (viewType == 1) {
            return new UpHolder(v);
        } else {
            return new Holder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == 2) {
            // Positions are shifted by the up row: position 3 reads mData index 2.
            BaseFile folder = mData.get(position - 1);
            ((Holder) holder).nameTv.setText(folder.getName());
        }
    }

    public void setData(ArrayList<BaseFile> data) {
        this.mData = data;
        notifyDataSetChanged();
    }

    public void setFileClickListener(FileClickListener fileClickListener) {
        mListener = fileClickListener;
    }

    public interface FileClickListener {
        void onClick(BaseFile file);

        void onSelect(BaseFile file);

        void onBack();
    }

    class UpHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public UpHolder(View itemView) {
            super(itemView);
            TextView textView = (TextView) itemView.findViewById(R.id.name_tv);
            // The up row shows a fixed label and hides the select button, so its only action is
            // going back.
            textView.setText("...");
            itemView.findViewById(R.id.select_btn).setVisibility(View.GONE);
            itemView.findViewById(R.id.click).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onBack();
            }
        }
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameTv;

        public Holder(View itemView) {
            super(itemView);
            nameTv = (TextView) itemView.findViewById(R.id.name_tv);
            itemView.findViewById(R.id.select_btn).setOnClickListener(this);
            itemView.findViewById(R.id.click).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Subtracting one undoes the up-row offset. The result is negative when the adapter
            // reports no position (-1), which guards against clicks on rows that are no longer
            // bound.
            int pos = getAdapterPosition() - 1;
            if (pos < 0) return;

            BaseFile baseFile = mData.get(pos);
            // The tapped view decides the action: the select button picks the folder, while the
            // row body opens it; with no listener set, both are ignored.
            if (v.getId() == R.id.select_btn) {
                if (mListener != null) {
                    mListener.onSelect(baseFile);
                }
            } else if (v.getId() == R.id.click) {
                if (mListener != null) {
                    mListener.onClick(baseFile);
                }
            }
        }
    }
}
