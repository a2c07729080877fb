/*
 * Feeds a list of StoreItems to a RecyclerView, with each item's type choosing one of four
 * layouts: 0 for a section title, 1 for a store entry, 2 for the main title, 3 for the about
 * section. Every layout is inflated through DefaultScaleContextWrapper, so its text ignores the
 * system font scale. Binding fills store rows and the main title. Section titles and the about
 * section show only their layout content.
 */
package app.rennevex.app_gain_city.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.rennevex.app_gain_city.R;

import java.util.List;

public class StoreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list is kept by reference, so changes to it appear only after the adapter is notified.
     */
    private List<StoreItem> items;
    private Context context;
    public StoreListAdapter(Context context, List<StoreItem> items){
        this.context = context;
        this.items = items;
    }

    public class MainTitleViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public MainTitleViewHolder(View view){
            super(view);
            titleView = (TextView)view.findViewById(R.id.title);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type value is what onCreateViewHolder and onBindViewHolder switch on.
        return items.get(position).getItemType();
    }

    public class StoreViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout parentLayout;
        public TextView nameView;
        public TextView addressView;
        public TextView hoursView;
        public TextView phoneView;

        public StoreViewHolder(View view){
            super(view);
            // This layout's background is recoloured per item to mark highlighted stores.
            parentLayout = view.findViewById(R.id.parent);
            nameView = (TextView)view.findViewById(R.id.name);
            addressView = (TextView)view.findViewById(R.id.address);
            hoursView = (TextView)view.findViewById(R.id.hours);
            phoneView = (TextView)view.findViewById(R.id.phone);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // A new font-scale wrapper is built for each inflation from the adapter's context.
        switch (viewType){
            // store entry
            case 1:
                view = LayoutInflater.from(DefaultScaleContextWrapper.withDefaultFontScale(context)).inflate(R.layout.store_list_item, parent, false);
                return new StoreViewHolder(view);

            // section title
            case 0:
                view = LayoutInflater.from(DefaultScaleContextWrapper.withDefaultFontScale(context)).inflate(R.layout.store_list_title, parent, false);
                return new HeaderViewHolder(view);

            // main title
            case 2:
                view = LayoutInflater.from(DefaultScaleContextWrapper.withDefaultFontScale(context)).inflate(R.layout.main_title_store, parent, false);
                return new MainTitleViewHolder(view);

            // about section
            case 3:
                view = LayoutInflater.from(DefaultScaleContextWrapper.withDefaultFontScale(context)).inflate(R.layout.about_store, parent, false);
                return new HeaderViewHolder(view);
        }
        return new StoreViewHolder(null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type must match the holder class created for it, since each branch casts the holder
        // directly.
        int type = getItemViewType(position);
        if(type == 1) {
            StoreViewHolder siHolder = (StoreViewHolder)holder;
            StoreItem storeItem = items.get(position);
            siHolder.nameView.setText(storeItem.getName());
            siHolder.addressView.setText(storeItem.getAddress());
            // Opening "09:00" and closing "17:00" give "09:00 - 17:00".
            String opHours = storeItem.getOpeningTime() + " - " + storeItem.getClosingTime();
            siHolder.hoursView.setText(opHours);
            siHolder.phoneView.setText(storeItem.getPhone());
            // Flag 1 uses the primary text colour as background and 0 uses the store list colour.
            // Any other value leaves the background as it was.
            if (storeItem.getHighlightFlag() == 1){
                siHolder.parentLayout.setBackgroundColor(context.getResources().getColor(R.color.textColorPrimary));
            }
            else if (storeItem.getHighlightFlag() == 0){
                siHolder.parentLayout.setBackgroundColor(context.getResources().getColor(R.color.store_list));
            }
        } else if(type == 0) {
            HeaderViewHolder siHolder = (HeaderViewHolder)holder;

        } else if(type == 2) {
            MainTitleViewHolder siHolder = (MainTitleViewHolder)holder;
            StoreItem storeItem = items.get(position);
            siHolder.titleView.setText(storeItem.getName());
        }else if(type == 3) {
            HeaderViewHolder siHolder = (HeaderViewHolder)holder;

        }
    }

    @Override
    public int getItemCount() {
        // The count follows the list's current size.
        return items.size();
    }
}
