package com.nornenor.endpointlite.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nornenor.endpointlite.R
import com.nornenor.endpointlite.model.ScanRecord

/**
 * Shows the screen's own list of lines, newest on top. The list is changed only through this
 * adapter, which notifies itself.
 */
class ScanRecordAdapter(private val records: MutableList<ScanRecord>) :
    RecyclerView.Adapter<ScanRecordAdapter.VH>() {

    /** The current lines, top first (the live list, not a copy). */
    val all: List<ScanRecord>
        get() = records

    /**
     * A line with the same barcode and location takes the new quantity and adds it to its total;
     * otherwise [record] becomes a new line. The stored line is moved to the top and returned.
     */
    fun addOrAccumulate(record: ScanRecord): ScanRecord {
        val index = records.indexOfFirst { it.barcode == record.barcode && it.location == record.location }
        if (index < 0) {
            records.add(0, record)
            notifyItemInserted(0)
            return record
        }
        val existing = records[index]
        existing.totalCount += record.quantity
        existing.quantity = record.quantity
        if (index != 0) {
            records.removeAt(index)
            records.add(0, existing)
            notifyItemMoved(index, 0)
        }
        notifyItemChanged(0)
        return existing
    }

    fun clear() {
        records.clear()
        notifyDataSetChanged()
    }

    fun totalLines(): Int = records.size

    /** Sum of the lines' totals. */
    fun totalUnits(): Int = records.sumOf { it.totalCount }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_scan_record, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val r = records[position]
        holder.tvBarcode.text = r.barcode
        holder.tvQty.text = r.quantity.toString()
        holder.tvTotal.text = r.totalCount.toString()
        holder.tvLocation.text = r.location
    }

    override fun getItemCount(): Int = records.size

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvBarcode: TextView = v.findViewById(R.id.tvBarcode)
        val tvQty: TextView = v.findViewById(R.id.tvQty)
        val tvTotal: TextView = v.findViewById(R.id.tvTotal)
        val tvLocation: TextView = v.findViewById(R.id.tvLocation)
    }
}
