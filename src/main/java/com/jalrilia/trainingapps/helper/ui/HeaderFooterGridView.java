/*
 * Keeps header and footer views in two lists, each view wrapped in a FrameLayout that measures to
 * the grid's full width. Whenever those lists grow or an adapter is set, setAdapter wraps the
 * caller's adapter in a HeaderViewAdapter that holds copies of the lists. The wrapper lays
 * positions out as header cells, then item cells rounded up to whole rows, then footer cells. It
 * puts each fixed view in the first cell of its row and blank views in the rest. Click positions
 * are mapped back to the wrapped adapter's indices before the caller's listener sees them.
 */
package com.jalrilia.trainingapps.helper.ui;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * A GridView with header and footer rows that span all columns. Each header or footer takes one
 * whole row: its view in the first cell, blank cells after it.
 */
public class HeaderFooterGridView extends GridView {

    /**
     * view is the caller's view and viewContainer is the full-width wrapper that getView returns
     * for it. isSelectable is always false when built by fixedViewInfo, so fixed rows are never
     * enabled.
     */
    public static class FixedViewInfo {
        public View view;
        public ViewGroup viewContainer;
        public boolean isSelectable;
    }

    /**
     * These lists are the source of truth; the wrapper works from copies, so additions reach the
     * grid only when notifyWrapper rebuilds it.
     */
    public ArrayList<FixedViewInfo> headerViewInfos = new ArrayList<FixedViewInfo>();
    public ArrayList<FixedViewInfo> footerViewInfos = new ArrayList<FixedViewInfo>();
    /**
     * The caller's unwrapped adapter, kept so that a new wrapper can be built around it after a
     * header or footer is added.
     */
    private ListAdapter originalAdapter;

    public HeaderFooterGridView(Context context) {
        super(context);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Calling this before setAdapter only stores the view; the first setAdapter then picks it up.
     */
    public void addHeaderView(View v) {
        headerViewInfos.add(fixedViewInfo(v));
        notifyWrapper();
    }

    public void addFooterView(View v) {
        footerViewInfos.add(fixedViewInfo(v));
        notifyWrapper();
    }

    /**
     * Removal does not rebuild the wrapper: the wrapper drops its own copy and notifies its
     * observers instead.
     */
    public boolean removeHeaderView(View v) {
        return removeFixedView(v, headerViewInfos);
    }

    public boolean removeFooterView(View v) {
        return removeFixedView(v, footerViewInfos);
    }

    /**
     * Drops only the first entry holding this exact view, compared by reference; nothing happens
     * if it is absent.
     */
    public static void removeViewInfo(View v, ArrayList<FixedViewInfo> where) {
        for (int i = 0; i < where.size(); i++) {
            if (where.get(i).view == v) {
                where.remove(i);
                break;
            }
        }
    }

    private boolean removeFixedView(View v, ArrayList<FixedViewInfo> where) {
        ListAdapter adapter = getAdapter();
        // The result comes from the wrapper alone. With no adapter or a plain one, the info is
        // still dropped from where, but false is returned. The wrapper searches its header copy
        // first and then its footer copy, whichever list was named.
        boolean removed = adapter instanceof HeaderViewAdapter && ((HeaderViewAdapter) adapter).removeView(v);
        removeViewInfo(v, where);
        return removed;
    }

    private FixedViewInfo fixedViewInfo(View v) {
        FixedViewInfo info = new FixedViewInfo();
        FrameLayout container = new FullWidthLayout(getContext());
        // A View can have only one parent, and addView throws if it already has one, so the view
        // is detached first.
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        container.addView(v);
        info.view = v;
        info.viewContainer = container;
        // Fixed views start unselectable, which makes isEnabled false for their cells and
        // areAllItemsEnabled false for the wrapper.
        info.isSelectable = false;
        return info;
    }

    private void notifyWrapper() {
        // Before any adapter is set there is nothing to rebuild.
        if (originalAdapter != null) {
            setAdapter(originalAdapter);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        originalAdapter = adapter;
        // The adapter is wrapped only when at least one fixed view exists; otherwise the grid gets
        // the caller's adapter, or null, unchanged.
        if (adapter != null && (headerViewInfos.size() > 0 || footerViewInfos.size() > 0)) {
            super.setAdapter(new HeaderViewAdapter(headerViewInfos, footerViewInfos, adapter));
        } else {
            super.setAdapter(adapter);
        }
    }

    /**
     * The listener hears item positions of the wrapped adapter, as the screens index their own
     * lists; taps on header, footer and blank cells go nowhere.
     */
    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        // A null listener clears click handling; any other listener is wrapped so that it hears
        // item indices.
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListAdapter adapter = getAdapter();
                if (adapter instanceof HeaderViewAdapter) {
                    // Example with 3 columns and 1 header: positions 0–2 map to -1 and are
                    // dropped, and position 3 becomes item 0.
                    position = ((HeaderViewAdapter) adapter).itemPosition(position);
                }
                if (position >= 0) {
                    listener.onItemClick(parent, view, position, id);
                }
            }
        });
    }

    /**
     * Every cell calculation divides by or takes a modulo of this, so any count below 1 is treated
     * as one column and never reaches the arithmetic as zero.
     */
    private int columns() {
        int n = getNumColumns();
        return n > 0 ? n : 1;
    }

    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The target width is the grid's measured width minus this container's own padding.
            // EXACTLY forces the header to that full width instead of one cell's width. Until the
            // grid has a width, the incoming spec is kept.
            int width = HeaderFooterGridView.this.getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** Wraps the grid's adapter: header rows, the items (padded to whole rows), footer rows. */
    public class HeaderViewAdapter implements WrapperListAdapter {
        /**
         * Copies taken at construction and no longer tied to the grid's own lists; only removeView
         * changes them.
         */
        public ArrayList<FixedViewInfo> headerViewInfos;
        public ArrayList<FixedViewInfo> footerViewInfos;
        public boolean allSelectable;
        /**
         * removeView notifies through this; changes in the wrapped adapter reach the same
         * observers through their registration with that adapter.
         */
        public final DataSetObservable dataSetObservable = new DataSetObservable();
        private final ListAdapter adapter;

        HeaderViewAdapter(ArrayList<FixedViewInfo> headers, ArrayList<FixedViewInfo> footers, ListAdapter adapter) {
            this.headerViewInfos = new ArrayList<FixedViewInfo>(headers);
            this.footerViewInfos = new ArrayList<FixedViewInfo>(footers);
            this.adapter = adapter;
            // True only if every fixed view is selectable; with the infos from fixedViewInfo it is
            // false whenever any header or footer exists.
            this.allSelectable = areAllSelectable(headerViewInfos) && areAllSelectable(footerViewInfos);
        }

        public static boolean areAllSelectable(ArrayList<FixedViewInfo> infos) {
            for (FixedViewInfo info : infos) {
                if (!info.isSelectable) return false;
            }
            return true;
        }

        boolean removeView(View v) {
            // Stops at the first match by reference, headers before footers. It recomputes
            // allSelectable and tells observers that the data changed.
            for (ArrayList<FixedViewInfo> infos : new ArrayList[] {headerViewInfos, footerViewInfos}) {
                for (int i = 0; i < infos.size(); i++) {
                    if (infos.get(i).view == v) {
                        infos.remove(i);
                        allSelectable = areAllSelectable(headerViewInfos) && areAllSelectable(footerViewInfos);
                        dataSetObservable.notifyChanged();
                        return true;
                    }
                }
            }
            return false;
        }

        private int itemCells() {
            int n = adapter.getCount();
            int c = columns();
            // Rounds the item count up to whole rows: 7 items in 3 columns gives (7+2)/3*3 = 9
            // cells, and 0 items gives 0.
            return (n + c - 1) / c * c;
        }

        @Override
        public int getCount() {
            // Example with 1 header, 1 footer, 3 columns and 7 items: (1+1)*3 + 9 = 15 cells.
            return (headerViewInfos.size() + footerViewInfos.size()) * columns() + itemCells();
        }

        /** Item position in the wrapped adapter, -1 for header/footer/padding cells. */
        private int itemPosition(int position) {
            // Continuing that example, positions 3–9 give items 0–6. Header cells 0–2 come out
            // negative, and padding cells 10–11 are at or past the item count, so all of them
            // yield -1.
            int p = position - headerViewInfos.size() * columns();
            return p >= 0 && p < adapter.getCount() ? p : -1;
        }

        private FixedViewInfo fixedInfo(int position) {
            int c = columns();
            int headerCells = headerViewInfos.size() * c;
            if (position < headerCells) {
                // Only the first cell of a header row holds the header; with 3 columns, position 3
                // is header 1, and position 4 gives 4 % 3 = 1, so null and a blank cell.
                return position % c == 0 ? headerViewInfos.get(position / c) : null;
            }
            // f counts cells into the footer area. In the example, position 12 gives 12-3-9 = 0,
            // so footer 0, and 13 gives null. Padding cells give a negative f, so they are blank
            // too.
            int f = position - headerCells - itemCells();
            if (f >= 0 && f % c == 0) return footerViewInfos.get(f / c);
            return null;
        }

        @Override
        public Object getItem(int position) {
            int p = itemPosition(position);
            return p >= 0 ? adapter.getItem(p) : null;
        }

        @Override
        public long getItemId(int position) {
            int p = itemPosition(position);
            return p >= 0 ? adapter.getItemId(p) : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Real items are checked first, so only cells outside the item range fall through to
            // fixed or blank views.
            int p = itemPosition(position);
            if (p >= 0) {
                return adapter.getView(p, convertView, parent);
            }
            FixedViewInfo info = fixedInfo(position);
            if (info != null) {
                return info.viewContainer;
            }
            // Padding and the other cells of fixed rows get a new empty View on every call, never
            // a recycled one.
            View blank = new View(parent.getContext());
            blank.setMinimumHeight(1);
            return blank;
        }

        @Override
        public int getItemViewType(int position) {
            int p = itemPosition(position);
            // Under ITEM_VIEW_TYPE_IGNORE the grid does not recycle fixed containers or blank
            // cells, so they are never handed back as convertView for a real item.
            return p >= 0 ? adapter.getItemViewType(p) : AdapterView.ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public int getViewTypeCount() {
            // Only the wrapped adapter's types count, since every other cell uses the ignored
            // type.
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            // Fixed rows count, so a grid with headers but no items is not empty and the
            // AdapterView does not switch to its empty view.
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return allSelectable && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            int p = itemPosition(position);
            if (p >= 0) return adapter.isEnabled(p);
            FixedViewInfo info = fixedInfo(position);
            // A blank cell has no info, so it is never enabled; a fixed cell is enabled only if
            // its info is selectable.
            return info != null && info.isSelectable;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Registered with both, so an observer hears header and footer removals from the
            // wrapper and data changes from the wrapped adapter.
            dataSetObservable.registerObserver(observer);
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            dataSetObservable.unregisterObserver(observer);
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }
    }
}
