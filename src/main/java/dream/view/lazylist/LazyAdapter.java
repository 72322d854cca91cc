/*
 * Feeds a grid from a list of Content items. Each cell is a recycled or newly inflated grid_item
 * view. Its title is the item's baslik with the HTML tags removed, and Picasso loads its image
 * from imagePath. The list is kept by reference, so the count and the items follow whatever the
 * caller's list holds.
 */
package dream.view.lazylist;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dream.view.R;
import dream.view.network.model.Content;

import java.util.ArrayList;

/**
 * The grids' adapter: each cell shows an item's title, without HTML, and its image, which
 * Picasso loads when the cell is shown.
 */
public class LazyAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<Content> data;

    public LazyAdapter(Activity activity, ArrayList<Content> data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the view that the grid hands back, so a layout is not inflated for every cell.
        // Inflating with attachToRoot set to false leaves the grid to attach the cell itself.
        View cell = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.grid_item, parent, false);
        Content content = data.get(position);
        ((TextView) cell.findViewById(R.id.gridTitle)).setText(Html.fromHtml(content.getBaslik()).toString());
        Picasso.get().load(content.getImagePath()).into((ImageView) cell.findViewById(R.id.gridImage));
        return cell;
    }
}
