/*
 * Fills a grid with media items, each showing a title, a thumbnail and a selection checkbox.
 * getView reuses views through a ViewHolder tag and takes thumbnails from the base adapter's
 * bitmap cache, starting a BitmapWorker when one is missing. The worker calls back onBitmapLoaded,
 * which either caches the bitmap for the next getView or flags the item as an error. Flagged items
 * then show the shared error image, skip loading and cannot be checked.
 */
package com.galviro.bulkrenamewizard.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galviro.bulkrenamewizard.R;
import com.galviro.bulkrenamewizard.base.BaseGridItemModel;
import com.galviro.bulkrenamewizard.base.BaseImageArrayAdapter;

public final class MediaArrayAdapter
        extends BaseImageArrayAdapter<MediaArrayAdapter.GridItemModel>
        implements BitmapWorker.OnBitmapLoadedListener {

    public static class GridItemModel extends BaseGridItemModel {

        public String Name;

        public String Path;

        public boolean IsAlbum = false;

        /**
         * Set by onBitmapLoaded when no bitmap was produced; from then on the item is drawn with
         * the error image.
         */
        public boolean HasError = false; // Is error image

        public long AlbumId = 0;

        @Override
        public boolean isCheckable() {
            // Error items are never checkable, whatever the base model says.
            return (HasError ? false : super.isCheckable());
        }
    }

    private final class ViewHolder {

        public RelativeLayout Root;

        public ImageView Icon;

        public TextView Title;

        public CheckBox Selector;
    }

    private final Bitmap mErrorBitmap;

    /**
     * Elevation is applied once when a cell is inflated. The translation Z is applied on every
     * bind, raising checked cells and resetting the others to 0.
     */
    private final int mElevation;

    private final int mTranslationZ;

    public MediaArrayAdapter(Context context) {
        super(context);

        // Preload error thumbnail
        // @formatter:off
        Resources res = context.getResources();
        // Decoded once and shared by every error cell and every worker, so no decode happens per
        // row.
        mErrorBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_picture_error);
        // @formatter:on

        // Root layout elevation and translation z
        // @formatter:off
        mElevation = context.getResources()
                .getDimensionPixelSize(R.dimen.vc_elevation);

        mTranslationZ = context.getResources()
                .getDimensionPixelSize(R.dimen.vc_translation_z);
        // @formatter:on
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GridItemModel item = getItem(position);

        ViewHolder holder = null;

        if (convertView != null)
            holder = (ViewHolder) convertView.getTag();
        else {
            // @formatter:off
            convertView = getLayoutInflater().inflate(R.layout.view_grid_item_5, parent, false);
            // @formatter:on

            holder = new ViewHolder();

            // @formatter:off
            holder.Root     = (RelativeLayout) convertView.findViewById(R.id.gridItem_Root);
            holder.Icon     = (ImageView) convertView.findViewById(R.id.gridItem_Icon);
            holder.Title    = (TextView) convertView.findViewById(R.id.gridItem_Title1);
            holder.Selector = (CheckBox) convertView.findViewById(R.id.gridItem_Selector);
            // @formatter:on

            ViewCompat.setElevation(holder.Root, mElevation);

            // The holder is stored on the view so recycled views skip findViewById on later binds.
            convertView.setTag(holder);
        }

        // @formatter:off
        holder.Title.setText(item.Name);
        // @formatter:on

        // Populate picture thumbnail
        if (!item.HasError) {
            Bitmap b = getBitmapCache().getBitmapFromCache(item.Path);
            // CENTER_CROP fills the cell with the thumbnail, while error cells use CENTER so the
            // icon keeps its own size.
            holder.Icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

            if (b != null) holder.Icon.setImageBitmap(b);
            else {
                BitmapWorker task = new BitmapWorker(getContext(), holder.Icon, null);
                task.setErrorBitmap(mErrorBitmap);
                task.setOnBitmapLoadedListener(this);
                task.loadBitmap(getContext().getResources(), position, holder.Icon, item.Path,
                        getThumbnailSize());
            }
        } else {
            holder.Icon.setScaleType(ImageView.ScaleType.CENTER);
            holder.Icon.setImageBitmap(mErrorBitmap);
        }

        // Show & init selection checkbox
        // Detach the listener before restoring the checked state
        holder.Selector.setOnClickListener(null);

        if (item.isCheckable()) {
            // The position is stored on the checkbox under its own id, so the click handler set
            // below, this adapter, can find the item it belongs to.
            holder.Selector.setTag(R.id.gridItem_Selector, position);
            holder.Selector.setChecked(item.isChecked());
            holder.Selector.setOnClickListener(this);
            holder.Selector.setVisibility(View.VISIBLE);

            if (item.isChecked()) {
                holder.Root.setBackgroundResource(R.drawable.grid_item_activated);
                ViewCompat.setTranslationZ(holder.Root, mTranslationZ);
            } else {
                holder.Root.setBackgroundResource(R.drawable.grid_item);
                ViewCompat.setTranslationZ(holder.Root, 0);
            }

        } else {
            holder.Selector.setVisibility(View.GONE);
            // Uncheckable items are also passed to setItemChecked as unchecked, so an item that
            // became an error does not stay selected.
            setItemChecked(position, false, false);
            holder.Root.setBackgroundResource(R.drawable.grid_item);
            ViewCompat.setTranslationZ(holder.Root, 0);
        }

        return convertView;
    }

    @Override
    public void onBitmapLoaded(int position, String filePath, Bitmap bitmap) {
        // A null bitmap marks the item as an error, so the next getView for this position shows
        // the error image instead of loading again.
        if (bitmap != null)
            getBitmapCache().addBitmapToCache(filePath, bitmap);
        else
            getItem(position).HasError = true;
    }
}
