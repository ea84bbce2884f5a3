/*
 * Binds ScanRecord rows for the report list, one row per record with its barcode, total count,
 * location, date and time. Each row has a bar whose width is scaled to the largest total count in
 * the list. The list is not copied, so the owning activity changes it in place and calls
 * notifyDataSetChanged.
 */
package com.nornenor.endpointlite.activities;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornenor.endpointlite.R;
import com.nornenor.endpointlite.model.ScanRecord;

import java.util.List;

public final class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.VH> {

    private final List<ScanRecord> records;

    public ReportAdapter(List<ScanRecord> records) {
        this.records = records;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_report_record, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int position) {
        ScanRecord r = records.get(position);
        // The maximum is recomputed over all records on every bind, so each bind costs time linear
        // in the list size.
        int maxCount = maxCount();

        h.tvBarcode.setText(r.getBarcode());
        h.tvTotal.setText(String.valueOf(r.getTotalCount()));
        h.tvLocation.setText(r.getLocation().trim().isEmpty() ? "" : r.getLocation());
        h.tvDate.setText(r.getDateStamp() + " " + r.getTimeStamp());

        // Bar width is proportional to this record's share of the largest count
        float ratio = maxCount > 0 ? (float) r.getTotalCount() / maxCount : 0f;
        // Posting waits until the row is laid out, so the parent reports its real width rather
        // than zero. For example, a ratio of 0.2 in a 500 px parent gives 100 px. If the parent is
        // not a View, 200 px is used instead.
        h.vBar.post(() -> {
            ViewParent parent = h.vBar.getParent();
            View parentView = parent instanceof View ? (View) parent : null;
            int parentWidth = parentView != null ? parentView.getWidth() : 200;
            ViewGroup.LayoutParams lp = h.vBar.getLayoutParams();
            int newWidth = (int) (parentWidth * ratio);
            // A 4 px minimum keeps a thin bar visible for zero or very small counts.
            lp.width = newWidth < 4 ? 4 : newWidth;
            h.vBar.setLayoutParams(lp);
        });
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    /**
     * An empty list gives 1, which keeps the ratio division nonzero.
     */
    private int maxCount() {
        Integer max = null;
        for (ScanRecord r : records) {
            if (max == null || r.getTotalCount() > max) max = r.getTotalCount();
        }
        return max != null ? max : 1;
    }

    /**
     * Looks up each row's views once at creation, so binding only sets their contents.
     */
    public static final class VH extends RecyclerView.ViewHolder {
        private final TextView tvBarcode, tvTotal, tvLocation, tvDate;
        private final View vBar;

        public VH(View v) {
            super(v);
            tvBarcode  = v.findViewById(R.id.tvBarcode);
            tvTotal    = v.findViewById(R.id.tvTotal);
            tvLocation = v.findViewById(R.id.tvLocation);
            tvDate     = v.findViewById(R.id.tvDate);
            vBar       = v.findViewById(R.id.vBar);
        }

        public final TextView getTvBarcode() {
            return tvBarcode;
        }

        public final TextView getTvDate() {
            return tvDate;
        }

        public final TextView getTvLocation() {
            return tvLocation;
        }

        public final TextView getTvTotal() {
            return tvTotal;
        }

        public final View getVBar() {
            return vBar;
        }
    }
}
