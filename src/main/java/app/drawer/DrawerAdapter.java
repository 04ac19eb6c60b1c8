/*
 * Binds a list of DrawerItem entries to rows that all come from one layout, which holds both a
 * section-header part and an item part. getView reuses recycled rows through a ViewHolder kept in
 * the view's tag. It then shows one part and hides the other by the item's kind, so headers and
 * items share a single layout and view type.
 */
package app.drawer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallero.main.R;

import java.util.List;

public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

    Context context;

    int layoutRes;
    List<DrawerItem> items;

    public DrawerAdapter(Context context, int layoutResourceId, List<DrawerItem> items) {

        super(context, layoutResourceId, items);

        this.context = context;
        this.items = items;
        this.layoutRes = layoutResourceId;
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's own itemId, not its position, so every header made by the
        // title-only DrawerItem constructor reports -1.
        return items.get(position).itemId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        final ViewHolder holder;

        if (view == null) {
            // The cast needs the context given to the constructor to be an Activity; any other
            // Context throws ClassCastException here.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            holder = new ViewHolder();
            view = inflater.inflate(layoutRes, parent, false);
            holder.title = (TextView) view.findViewById(R.id.drawer_itemtitle);
            holder.icon1 = (ImageView) view.findViewById(R.id.drawer_itemicon1);
            holder.icon2 = (ImageView) view.findViewById(R.id.drawer_itemicon2);
            holder.sectionTitle = (TextView) view.findViewById(R.id.drawer_sectionheadertitle);
            holder.sectionLayout = (LinearLayout) view.findViewById(R.id.sectionheaderLayout);
            holder.itemLayout = (LinearLayout) view.findViewById(R.id.itemLayout);
            // Storing the holder in the tag lets later calls with this recycled view skip the
            // findViewById lookups.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        DrawerItem object = items.get(position);
        if (object.kind != DrawerItem.KIND_SECTION_HEADER) {
            // Both parts are set on every call because a recycled row may last have shown the
            // other kind; INVISIBLE hides a part but keeps its space in the layout.
            holder.sectionLayout.setVisibility(View.INVISIBLE);
            holder.itemLayout.setVisibility(View.VISIBLE);
            holder.title.setText(object.title);
            // An icon of 0 means none, and the ImageView is then cleared of a reused row's icon.
            if (object.icon != 0) {
                holder.icon1.setImageDrawable(view.getResources().getDrawable(object.icon));
            } else {
                holder.icon1.setImageDrawable(null);
            }
            if (object.secondaryIcon != 0) {
                holder.icon2.setImageDrawable(view.getResources().getDrawable(object.secondaryIcon));
            } else {
                holder.icon2.setImageDrawable(null);
            }
        } else {
            holder.sectionLayout.setVisibility(View.VISIBLE);
            holder.itemLayout.setVisibility(View.INVISIBLE);
            holder.sectionTitle.setText(object.title);
        }
        return view;
    }

    private static class ViewHolder {
        ImageView icon1;
        ImageView icon2;
        LinearLayout sectionLayout;
        LinearLayout itemLayout;
        TextView sectionTitle;
        TextView title;
    }
}
