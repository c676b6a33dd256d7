/*
 * Turns the family's customization strings into colours and drawables for the screens. Every
 * colour goes through parse, which turns a null or unparsable string into a fallback. The three
 * colour getters fall back to an app colour resource, and the icon getters fall back to the
 * untinted drawable. implementBackground loads an image asynchronously through Picasso and sets it
 * at the customization's opacity, or sets a gradient when there is no image.
 */
package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.beans.response.AppCustomizationBean;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Applies the family's customization. A missing customization, a missing field or a colour that
 * does not parse falls back to the app's own colour or drawable. A null Context means the
 * application's.
 */
public class AppCustomizationUtils {

    /** Marks a missing or unparsable colour (fully transparent white, which "#RRGGBB" cannot give). */
    private static final int NO_COLOR = 0x00FFFFFF;

    /**
     * For example, a text colour of "#336699" gives 0xFF336699, while null or "blue-ish" gives
     * R.color.iwaiter_black from the resources.
     */
    public static int getTextColor(Context context, AppCustomizationBean bean) {
        return color(context, bean == null ? null : bean.getTextColor(), R.color.iwaiter_black);
    }

    public static int getTopCustomizationColor(Context context, AppCustomizationBean bean) {
        return color(context, bean == null ? null : bean.getTopColor(), R.color.iwaiter_theme_color_3);
    }

    public static int getOrderFromColor(Context context, AppCustomizationBean bean) {
        return color(context, bean == null ? null : bean.getOrderFromColor(), R.color.main_info_color);
    }

    /**
     * Background image (at its opacity) if there is one, else the gradient if it has a colour;
     * otherwise the view keeps its own background.
     */
    public static void implementBackground(Context context, AppCustomizationBean bean, View view) {
        if (bean == null) {
            return;
        }
        Context appContext = orApp(context);
        if (bean.getBackgroundImage() != null) {
            // Picasso calls back on the main thread. While the image loads, or if it fails, the
            // view keeps its current background, and only a loaded bitmap replaces it.
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    view.setBackground(createDrawableOpacity(appContext,
                            new BitmapDrawable(appContext.getResources(), bitmap), bean));
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            // Picasso holds targets weakly
            view.setTag(target);
            Picasso.get().load(bean.getBackgroundImage()).into(target);
        } else if (bean.getBackgroundGradientFirst() != null || bean.getBackgroundGradientSecond() != null) {
            // The gradient is used only when there is no image, and one gradient colour alone is
            // enough.
            view.setBackground(createGradient(bean));
        }
    }

    public static void implementLogo(Context context, AppCustomizationBean bean, ImageView imageView) {
        if (bean != null && bean.getHomeScreenLogo() != null) {
            // The launcher icon also replaces a logo that fails to load.
            Picasso.get().load(bean.getHomeScreenLogo()).error(R.drawable.ic_launcher).into(imageView);
        } else {
            imageView.setImageResource(R.drawable.ic_launcher);
        }
    }

    /** The checked radio takes the top colour. */
    public static void setupCustomCheckRadioButton(Context context, RadioButton radioButton, AppCustomizationBean bean) {
        CompoundButtonCompat.setButtonTintList(radioButton, ColorStateList.valueOf(getTopCustomizationColor(context, bean)));
    }

    /** The image at the customization's opacity (percent, 0..100; fully opaque without a customization). */
    public static Drawable createDrawableOpacity(Context context, BitmapDrawable drawable, AppCustomizationBean bean) {
        // Clamped to 0..100, then scaled to an alpha of 0..255: 50 gives round(127.5) = 128, 150
        // is clamped to 100 and gives 255, and -5 gives 0.
        int percent = bean == null ? 100 : Math.max(0, Math.min(100, bean.getBackgroundOpacity()));
        // The given drawable is changed and returned, not copied.
        drawable.setAlpha(Math.round(percent * 255 / 100f));
        return drawable;
    }

    /** Top-to-bottom gradient of the two colours; a missing one takes the other's colour. */
    public static Drawable createGradient(AppCustomizationBean bean) {
        String first = bean == null ? null : bean.getBackgroundGradientFirst();
        String second = bean == null ? null : bean.getBackgroundGradientSecond();
        // For example, a null first and a second of "#000000" give black at both ends. A first of
        // "zz" and a second of "#FF0000" give white to red, because the unparsable first falls
        // back to white. Both null give plain white.
        int firstColor = parse(first != null ? first : second, Color.WHITE);
        // An unparsable second colour takes the first colour's value, which makes the gradient
        // flat.
        int secondColor = parse(second != null ? second : first, firstColor);
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{firstColor, secondColor});
    }

    public static Drawable getCollectionButton(Context context, AppCustomizationBean bean) {
        return icon(context, R.drawable.ic_collection, bean);
    }

    public static Drawable getDeliveryButton(Context context, AppCustomizationBean bean) {
        return icon(context, R.drawable.ic_delivery, bean);
    }

    public static Drawable getClockIcon(Context context, AppCustomizationBean bean) {
        return icon(context, R.drawable.ic_clock, bean);
    }

    public static Drawable getBikeIcon(Context context, AppCustomizationBean bean) {
        return icon(context, R.drawable.ic_bike, bean);
    }

    public static Drawable getSeeMenuArrow(Context context, AppCustomizationBean bean) {
        return icon(context, R.drawable.ic_see_menu_arrow, bean);
    }

    public static Drawable getSeeMenuButton(Context context, AppCustomizationBean bean) {
        return icon(context, R.drawable.ic_see_menu, bean);
    }

    public static Drawable getReorderThunderboltIcon(Context context, AppCustomizationBean bean) {
        return icon(context, R.drawable.ic_thunderbolt, bean);
    }

    /** The reorder button's background in the top colour. */
    public static Drawable getReorderBackground(Context context, AppCustomizationBean bean) {
        return tinted(context, R.drawable.reorder_background, bean == null ? null : bean.getTopColor());
    }

    /**
     * Icons use the icon colour, while the reorder background uses the top colour.
     */
    private static Drawable icon(Context context, int drawableId, AppCustomizationBean bean) {
        return tinted(context, drawableId, bean == null ? null : bean.getIconColor());
    }

    private static Drawable tinted(Context context, int drawableId, String color) {
        // ContextCompat.getDrawable can return null, which is passed back unchanged.
        Drawable drawable = ContextCompat.getDrawable(orApp(context), drawableId);
        int tint = parse(color, NO_COLOR);
        if (drawable == null || tint == NO_COLOR) {
            return drawable;
        }
        // mutate gives this drawable its own state, so tinting it does not recolour other
        // drawables loaded from the same resource.
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, tint);
        return drawable;
    }

    private static int color(Context context, String color, int defaultColorId) {
        int parsed = parse(color, NO_COLOR);
        // Any colour that parses wins over the resource.
        return parsed != NO_COLOR ? parsed : ContextCompat.getColor(orApp(context), defaultColorId);
    }

    private static int parse(String color, int fallback) {
        try {
            // Color.parseColor accepts #RRGGBB, #AARRGGBB and a few colour names. Anything else
            // throws IllegalArgumentException, which is caught here.
            return color == null ? fallback : Color.parseColor(color);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static Context orApp(Context context) {
        return context != null ? context : IWaiterApplication.getInstance();
    }
}
