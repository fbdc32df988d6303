/*
 * Applies one design's colours to views, drawables and action bars. getInstance builds a new
 * subclass from RGSystem's design flags. The static helpers read RGColorMap directly, while most
 * instance methods read through getComplexColor. A subclass returning null there, as the default
 * design does, therefore makes those methods change nothing and return false. Backgrounds come
 * from paintBackground or pressable, text from paintText, and icons from tint, which mutates a
 * drawable before filtering it. Some instance getters supply fallback colours that other methods
 * reuse, such as the greyed colour derived from the general text colour.
 */
package com.fendavel.irisco.views.designcontrollers;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.dalleren.android.zxingfragmentlib.BarCodeScannerFragment;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.system.RGSystem;
import com.fendavel.irisco.utils.ComplexColor;
import com.fendavel.irisco.utils.RGColorMap;
import com.fendavel.irisco.views.CircularImageButton;
import com.fendavel.irisco.views.MainButton;
import com.fendavel.irisco.views.SecondaryButton;
import com.fendavel.irisco.views.SquareButton;
import com.fendavel.irisco.views.SwitchButton;
import com.fendavel.irisco.views.selectors.State;

/**
 * Styles screens with the colours of the design the build was made for. getInstance picks the
 * design from RGSystem's design flags; the instance methods return true when they applied
 * something and false when the view keeps its layout's own look. The colours are read from
 * RGColorMap by key ("mainButtonColor", "iconColor", ...), through getComplexColor, which a
 * design can override.
 */
public abstract class DesignController
{
    /**
     * This is the caller's context, passed straight in by getInstance. It is used for resources,
     * the theme, display density and the Activity checks of the action bar methods.
     */
    protected Context context;

    public DesignController(Context context)
    {
        this.context = context;
    }

    /**
     * Returns null until RGSystem exists, since the design flags live there.
     */
    public static DesignController getInstance(Context context)
    {
        RGSystem system = RGSystem.getInstance();
        if (system == null || context == null) {
            return null;
        }
        // The flags are tested in this order, so when several are set, V5 wins over unified and
        // unified wins over Falck. Each call builds a new controller, and nothing is cached.
        if (system.isUnifiedDesignV5()) {
            return new UnifiedDesignControllerV5(context);
        }
        if (system.isUnifiedDesign()) {
            return new UnifiedDesignController(context);
        }
        if (system.isFalckDesign()) {
            return new FalckDesignController(context);
        }
        return new DefaultDesignController(context);
    }

    /*------------------------------------ static colour helpers ---------------------------------*/

    static ComplexColor mapColor(String key)
    {
        // This is null when the colour map does not exist yet, and every caller then treats the
        // key as missing.
        RGColorMap map = RGColorMap.getInstance();
        return map == null ? null : map.getColor(key);
    }

    /**
     * The colour map's value for key, or defaultColor when the map has none.
     */
    public static int getColor(String key, int defaultColor)
    {
        ComplexColor color = mapColor(key);
        // The default covers both a missing map and a missing key. For example,
        // getColor("iconColor", 0) with no map returns 0.
        return color == null ? defaultColor : color.getHexColor();
    }

    public static void setColor(Drawable drawable, String key, int defaultColor)
    {
        if (drawable != null) {
            // mutate() keeps the filter off other drawables that share state from the same
            // resource. SRC_IN keeps the drawable's alpha shape and replaces its colour.
            drawable.mutate().setColorFilter(getColor(key, defaultColor), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Paints the view's background with the key's colour; a view without one in the map keeps
     * its background.
     */
    public static void setColor(View view, String key)
    {
        // This reads the map directly, not getComplexColor, so it recolours even under a design
        // whose getComplexColor returns null.
        Drawable drawable = getDrawableFromComplexColor(key);
        if (view != null && drawable != null) {
            view.setBackground(drawable);
        }
    }

    /**
     * A plain or gradient drawable for key, or null when the map has no such colour.
     */
    public static Drawable getDrawableFromComplexColor(String key)
    {
        ComplexColor color = mapColor(key);
        if (color == null) {
            return null;
        }
        // Only a colour that has a type can supply its own drawable, such as a gradient.
        // Otherwise, or when that drawable is null, a flat ColorDrawable of the hex colour is
        // used.
        Drawable drawable = color.getColorType() == null ? null : color.getDrawableColor();
        return drawable != null ? drawable : new ColorDrawable(color.getHexColor());
    }

    /**
     * Background that follows the pressed and selected states with the three keys' colours.
     */
    public static void setStateListDrawable(View view, String pressedKey, String normalKey, String selectedKey)
    {
        // Only normalKey must exist. The pressed and selected colours fall back to the normal
        // colour, so a map holding just normalKey gives the same flat colour in every state.
        if (view == null || mapColor(normalKey) == null) {
            return;
        }
        view.setBackground(stateList(getColor(pressedKey, getColor(normalKey, 0)), getColor(normalKey, 0),
                getColor(selectedKey, getColor(normalKey, 0))));
    }

    static StateListDrawable stateList(int pressed, int normal, int selected)
    {
        StateListDrawable drawable = new StateListDrawable();
        // A StateListDrawable uses the first matching state set. Because pressed is added before
        // selected, a view that is both pressed and selected shows the pressed colour; NORMAL,
        // added last, is tried only after both.
        drawable.addState(State.getAttributes(State.PRESSED), new ColorDrawable(pressed));
        drawable.addState(State.getAttributes(State.SELECTED), new ColorDrawable(selected));
        drawable.addState(State.getAttributes(State.NORMAL), new ColorDrawable(normal));
        return drawable;
    }

    public static boolean setBackground(Drawable drawable, View view)
    {
        // Returns whether the background was set; a null drawable or view leaves everything
        // unchanged.
        if (drawable == null || view == null) {
            return false;
        }
        view.setBackground(drawable);
        return true;
    }

    public static Drawable ResourcesCompatSupport(Context context, int res)
    {
        // Loading with the context's theme lets theme attributes inside the drawable resolve.
        return ResourcesCompat.getDrawable(context.getResources(), res, context.getTheme());
    }

    /*------------------------------------ design colours ----------------------------------------*/

    /**
     * The design's colour for key, or null when the design keeps the layout's colours.
     */
    protected ComplexColor getComplexColor(String key)
    {
        // Every private painter below reads colours through this method, so an override here
        // changes or disables all of them at once.
        return mapColor(key);
    }

    private boolean paintBackground(View view, String key)
    {
        ComplexColor color = getComplexColor(key);
        if (color == null || view == null) {
            return false;
        }
        // This uses the same drawable choice as getDrawableFromComplexColor, but the colour comes
        // through getComplexColor, so the design can veto it.
        Drawable drawable = color.getColorType() == null ? null : color.getDrawableColor();
        view.setBackground(drawable != null ? drawable : new ColorDrawable(color.getHexColor()));
        return true;
    }

    private boolean paintText(TextView textView, String key)
    {
        ComplexColor color = getComplexColor(key);
        if (color == null || textView == null) {
            return false;
        }
        textView.setTextColor(color.getHexColor());
        return true;
    }

    private boolean tint(Drawable drawable, String key)
    {
        ComplexColor color = getComplexColor(key);
        if (color == null || drawable == null) {
            return false;
        }
        // When the colour or the drawable is missing this returns false and the drawable keeps its
        // colour.
        drawable.mutate().setColorFilter(color.getHexColor(), PorterDuff.Mode.SRC_IN);
        return true;
    }

    private boolean pressable(View view, String pressedKey, String normalKey, String disabledKey)
    {
        // Without a normal colour nothing is set. A missing pressed colour falls back to normal. A
        // missing disabled colour becomes normal masked with 0x80FFFFFF, so 0xFF3366CC becomes
        // 0x803366CC.
        ComplexColor normal = getComplexColor(normalKey);
        if (normal == null || view == null) {
            return false;
        }
        ComplexColor pressed = getComplexColor(pressedKey);
        ComplexColor disabled = getComplexColor(disabledKey);
        StateListDrawable drawable = new StateListDrawable();
        // DISABLED is added first, so a disabled view that is somehow pressed still shows the
        // disabled colour.
        drawable.addState(State.getAttributes(State.DISABLED),
                new ColorDrawable(disabled != null ? disabled.getHexColor() : normal.getHexColor() & 0x80FFFFFF));
        drawable.addState(State.getAttributes(State.PRESSED),
                new ColorDrawable(pressed != null ? pressed.getHexColor() : normal.getHexColor()));
        drawable.addState(State.getAttributes(State.NORMAL), new ColorDrawable(normal.getHexColor()));
        view.setBackground(drawable);
        return true;
    }

    /*------------------------------------ action bar and screens --------------------------------*/

    public boolean setActionBarBackgroundDrawable(ActionBar actionBar)
    {
        ComplexColor color = getComplexColor("navigationBarColor");
        if (color == null || actionBar == null) {
            return false;
        }
        actionBar.setBackgroundDrawable(new ColorDrawable(color.getHexColor()));
        return true;
    }

    /**
     * This has the same logic as the framework overload above, but for the AppCompat action bar.
     */
    public boolean setActionBarBackgroundDrawable(androidx.appcompat.app.ActionBar actionBar)
    {
        ComplexColor color = getComplexColor("navigationBarColor");
        if (color == null || actionBar == null) {
            return false;
        }
        actionBar.setBackgroundDrawable(new ColorDrawable(color.getHexColor()));
        return true;
    }

    public boolean setActionBarTitleTextColor(ActionBar actionBar, FragmentActivity activity)
    {
        ComplexColor color = getComplexColor("navigationBarTitleFontColor");
        if (color == null || actionBar == null || activity == null || activity.getTitle() == null) {
            return false;
        }
        // The title is copied from the activity and coloured over its whole length. A null title
        // leaves the bar untouched.
        SpannableString title = new SpannableString(activity.getTitle());
        title.setSpan(new ForegroundColorSpan(color.getHexColor()), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(title);
        return true;
    }

    /**
     * Tints the icon iRes and sets it as the action bar's up indicator.
     */
    public boolean setActionBarHamburgerIconColor(int iRes)
    {
        // This needs the icon colour and an Activity context with a framework action bar;
        // otherwise the current indicator stays.
        if (getComplexColor("navigationBarIconColor") == null || !(context instanceof Activity)
                || ((Activity) context).getActionBar() == null) {
            return false;
        }
        Drawable icon = ResourcesCompatSupport(context, iRes);
        tint(icon, "navigationBarIconColor");
        ((Activity) context).getActionBar().setHomeAsUpIndicator(icon);
        return true;
    }

    public Bitmap getActionBarHamburgerIconWithColor(int iRes)
    {
        Drawable icon = ResourcesCompatSupport(context, iRes);
        if (icon == null) {
            return null;
        }
        tint(icon, "navigationBarIconColor");
        // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without a size, and
        // createBitmap rejects sizes below 1, so each side is at least 1 pixel. When the design
        // has no icon colour, the icon is drawn untinted.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return bitmap;
    }

    public boolean setActionBarMenuIconColor(MenuItem menuItem, int resource)
    {
        if (menuItem == null || getComplexColor("navigationBarIconColor") == null) {
            return false;
        }
        // The icon is loaded anew on each call, and tint mutates it, so other users of the same
        // resource keep their colour.
        Drawable icon = ResourcesCompatSupport(context, resource);
        tint(icon, "navigationBarIconColor");
        menuItem.setIcon(icon);
        return true;
    }

    public boolean setActionBarIcon(ActionBar actionBar)
    {
        return false;
    }

    public boolean setActionBarIcon(androidx.appcompat.app.ActionBar actionBar)
    {
        return false;
    }

    public boolean setActionBarBackgroundGallery(RelativeLayout r1)
    {
        return paintBackground(r1, "navigationBarColor");
    }

    public boolean setCustomHeaderBackgroundDrawable(View header)
    {
        return paintBackground(header, "navigationBarColor");
    }

    /**
     * This keeps a gradient colour as a drawable. setScreenSolidBackground, by contrast, uses only
     * the flat hex colour.
     */
    public boolean setScreenBackground(View view)
    {
        return paintBackground(view, "screenBackgroundColor");
    }

    public boolean setScreenSolidBackground(View screenView)
    {
        ComplexColor color = getComplexColor("screenBackgroundColor");
        if (color == null || screenView == null) {
            return false;
        }
        screenView.setBackgroundColor(color.getHexColor());
        return true;
    }

    public boolean setWellcomBackground(View wellcomLayout)
    {
        return paintBackground(wellcomLayout, "screenBackgroundColor");
    }

    public boolean setMenuBackground(View menuLayout)
    {
        return paintBackground(menuLayout, "menuScreenBackgroundColor");
    }

    public boolean setNavigationBarItemBackground(View menuItem)
    {
        // The normal key doubles as the disabled key, so a disabled item keeps the normal colour
        // instead of the half-alpha fallback. A pressed item shows the selected colour.
        return pressable(menuItem, "menuScreenSelectedBackgroundColor", "menuScreenBackgroundColor", "menuScreenBackgroundColor");
    }

    public boolean setNavigationBarImageColor(ImageView imageView)
    {
        // Returns false when the view is null, it has no drawable, or the design has no icon
        // colour.
        return imageView != null && tint(imageView.getDrawable(), "navigationBarIconColor");
    }

    public boolean setAlertViewBackground(View v)
    {
        return paintBackground(v, "screenBackgroundColor");
    }

    public boolean setDialogTitleBackground(View v)
    {
        return paintBackground(v, "navigationBarColor");
    }

    public boolean setGlobalGroupsToolBarBackground(View v)
    {
        return paintBackground(v, "tabViewColor");
    }

    public void setGlobalGroupsButtonIconColor(Drawable drawable)
    {
        tint(drawable, "iconColor");
    }

    public int getGlobalGroupsColor()
    {
        // Falls back to the general text colour, which in turn falls back to opaque black
        // 0xFF000000.
        ComplexColor color = getComplexColor("iconColor");
        return color == null ? getGeneralTextColor() : color.getHexColor();
    }

    public boolean setTabViewBackgroundColor(View tabStripView)
    {
        return paintBackground(tabStripView, "tabViewColor");
    }

    public boolean setTabBackground(View tab)
    {
        // A pressed tab shows the separator colour, and a disabled tab keeps the plain tab colour.
        return pressable(tab, "tabSeperatorColor", "tabViewColor", "tabViewColor");
    }

    public Drawable setSelectedTabColor(Drawable drawable)
    {
        // Returns the same drawable it was given, tinted only when the design has a separator
        // colour.
        tint(drawable, "tabSeperatorColor");
        return drawable;
    }

    public boolean setTableSectionHeaderBackgroundColor(View section)
    {
        return paintBackground(section, "tableSectionHeaderColor");
    }

    public boolean setTableSeparatorColor(View sectionSeparator)
    {
        return paintBackground(sectionSeparator, "tableSeperatorColor");
    }

    public int getListSeparatorColor()
    {
        ComplexColor color = getComplexColor("tableSeperatorColor");
        // 0xFF000000-style fallbacks are fixed here: without a separator colour this returns
        // 0xFFDDDDDD.
        return color == null ? 0xFFDDDDDD : color.getHexColor();
    }

    public boolean setListDivider(AbsListView listView)
    {
        // Only a ListView has a divider, so other AbsListViews are left alone. setDividerHeight
        // must come after setDivider, because ListView.setDivider resets the height from the
        // drawable's intrinsic height, which is -1 for a ColorDrawable; the divider ends up 1
        // pixel high.
        if (!(listView instanceof ListView) || getComplexColor("tableSeperatorColor") == null) {
            return false;
        }
        ((ListView) listView).setDivider(new ColorDrawable(getListSeparatorColor()));
        ((ListView) listView).setDividerHeight(1);
        return true;
    }

    /*------------------------------------ buttons -----------------------------------------------*/

    public boolean setMainButtonBackground(MainButton button)
    {
        // The main button gets the highlighted colour when pressed and the disabled colour, or its
        // half-alpha fallback, when disabled.
        return pressable(button, "mainButtonHighlightedColor", "mainButtonColor", "mainButtonDisabledColor");
    }

    public boolean setMainButtonTextColor(MainButton button)
    {
        return paintText(button, "mainButtonFontColor");
    }

    public void setMainButtonDrawableColor(Drawable drawable)
    {
        tint(drawable, "mainButtonFontColor");
    }

    /**
     * Background, text and icon of a plain Button in the main button colours.
     */
    public boolean styleMainButton(Button button)
    {
        // The background decides success: without a main button colour, the text and icons are
        // left alone too. A null button also stops here, before its drawables are read.
        if (!pressable(button, "mainButtonHighlightedColor", "mainButtonColor", "mainButtonDisabledColor")) {
            return false;
        }
        paintText(button, "mainButtonFontColor");
        // Relative compound drawables come as start, top, end and bottom. Empty slots are null,
        // and tint skips them.
        for (Drawable drawable : button.getCompoundDrawablesRelative()) {
            tint(drawable, "mainButtonFontColor");
        }
        return true;
    }

    public boolean styleRoundedCornerButton(Button button)
    {
        ComplexColor color = getComplexColor("mainButtonColor");
        if (color == null || button == null) {
            return false;
        }
        GradientDrawable shape = new GradientDrawable();
        // The corner radius is 8 dp converted to pixels, for example 16 at density 2.0. The shape
        // has no pressed or disabled state.
        shape.setCornerRadius(button.getResources().getDisplayMetrics().density * 8);
        shape.setColor(color.getHexColor());
        button.setBackground(shape);
        paintText(button, "mainButtonFontColor");
        return true;
    }

    public boolean setSecondaryButtonTextColor(SecondaryButton button)
    {
        // Secondary buttons show the main button's fill colour as their text colour.
        return paintText(button, "mainButtonColor");
    }

    public boolean setSquareButtonBackground(SquareButton button)
    {
        // The square button's normal colour has its own key, but it borrows the main button's
        // pressed and disabled keys.
        return pressable(button, "mainButtonHighlightedColor", "squareButtonColor", "mainButtonDisabledColor");
    }

    public boolean setSwitchButtonColors(SwitchButton button)
    {
        ComplexColor on = getComplexColor("mainButtonColor");
        if (on == null || button == null) {
            return false;
        }
        // CHECKED is listed first so a checked switch takes the first colour of each list. The off
        // colour comes from getGrayedOutTextColor, which a design may override. The track masks
        // both colours with 0x80FFFFFF, so 0xFF2196F3 becomes 0x802196F3.
        int[][] states = new int[][]{State.getAttributes(State.CHECKED), State.getAttributes(State.NORMAL)};
        int off = getGrayedOutTextColor();
        button.setThumbTintList(new ColorStateList(states, new int[]{on.getHexColor(), off}));
        button.setTrackTintList(new ColorStateList(states, new int[]{on.getHexColor() & 0x80FFFFFF, off & 0x80FFFFFF}));
        return true;
    }

    public boolean setCircularImageButtonBackground(CircularImageButton button)
    {
        ComplexColor color = getComplexColor("mainButtonColor");
        if (color == null || button == null) {
            return false;
        }
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.OVAL);
        // The cast applies to density before the doubling: density 1.5 gives 1 × 2 = 2 pixels, and
        // density 0.75 gives 0, which Math.max raises to 1. The normal state is an outlined
        // circle; selected and pressed show a filled one.
        normal.setStroke(Math.max(1, (int) button.getResources().getDisplayMetrics().density * 2), color.getHexColor());
        GradientDrawable selected = new GradientDrawable();
        selected.setShape(GradientDrawable.OVAL);
        selected.setColor(color.getHexColor());
        StateListDrawable drawable = new StateListDrawable();
        // SELECTED and PRESSED come before NORMAL, so either state shows the filled circle.
        drawable.addState(State.getAttributes(State.SELECTED), selected);
        drawable.addState(State.getAttributes(State.PRESSED), selected);
        drawable.addState(State.getAttributes(State.NORMAL), normal);
        button.setBackground(drawable);
        return true;
    }

    /**
     * Tints the compound icons (or, for an ImageView, the image) of a button.
     */
    public boolean setButtonImageColor(View button)
    {
        // Both relative and absolute compound drawables are tinted, so icons set either way are
        // covered; a drawable in both arrays is filtered twice with the same colour. A Button is a
        // TextView, so it never reaches the ImageView branch. The result is true if any single
        // drawable was tinted.
        boolean applied = false;
        if (button instanceof TextView) {
            for (Drawable drawable : ((TextView) button).getCompoundDrawablesRelative()) {
                applied |= tint(drawable, "iconColor");
            }
            for (Drawable drawable : ((TextView) button).getCompoundDrawables()) {
                applied |= tint(drawable, "iconColor");
            }
        } else if (button instanceof ImageView) {
            applied = tint(((ImageView) button).getDrawable(), "iconColor");
        }
        return applied;
    }

    public boolean setMainPageButtonColors(Button button)
    {
        return styleMainButton(button);
    }

    public boolean setMainPageButtonColors(Button button, int callType)
    {
        // callType is not used here, so both overloads style the button identically.
        return styleMainButton(button);
    }

    public boolean setFlashButtonBackground(ToggleButton flashBtn)
    {
        // The flash toggle uses the same pressed, normal and disabled keys as the main button.
        return pressable(flashBtn, "mainButtonHighlightedColor", "mainButtonColor", "mainButtonDisabledColor");
    }

    /*------------------------------------ text, fields, progress --------------------------------*/

    public int getGeneralTextColor()
    {
        ComplexColor color = getComplexColor("generalFontColor");
        // Returns opaque black when the design has no general font colour.
        return color == null ? 0xFF000000 : color.getHexColor();
    }

    public int getGrayedOutTextColor()
    {
        // This keeps the text colour's red, green and blue and sets alpha to 0x80, so 0xFF000000
        // becomes 0x80000000.
        return (getGeneralTextColor() & 0x00FFFFFF) | 0x80000000;
    }

    public boolean setGeneralTextColor(TextView textView)
    {
        return paintText(textView, "generalFontColor");
    }

    public boolean styleTextView(TextView textView)
    {
        // Compound icons take the border colour only when the text colour was applied. That also
        // guarantees textView is not null before its drawables are read.
        boolean applied = paintText(textView, "generalFontColor");
        ComplexColor border = getComplexColor("textFieldBoarderColor");
        if (applied && border != null) {
            for (Drawable drawable : textView.getCompoundDrawablesRelative()) {
                tint(drawable, "textFieldBoarderColor");
            }
        }
        return applied;
    }

    public boolean setLockTextColor(TextView lockText)
    {
        return paintText(lockText, "generalFontColor");
    }

    public boolean setAddNotificationTextColor(TextView tv)
    {
        return paintText(tv, "mainButtonColor");
    }

    public boolean setAlarmRedColor(TextView textview)
    {
        return false;
    }

    public boolean setHintTextColor(EditText text)
    {
        ComplexColor color = getComplexColor("generalFontColor");
        if (color == null || text == null) {
            return false;
        }
        // This applies the same half-alpha rule as getGrayedOutTextColor, but to the map colour
        // and with no fallback.
        text.setHintTextColor((color.getHexColor() & 0x00FFFFFF) | 0x80000000);
        return true;
    }

    public boolean setEditTextBackground(EditText et)
    {
        ComplexColor color = getComplexColor("textFieldBoarderColor");
        if (color == null || et == null || et.getBackground() == null) {
            return false;
        }
        // SRC_ATOP paints the colour over the background's opaque pixels. mutate() keeps
        // backgrounds shared with other fields unchanged.
        et.getBackground().mutate().setColorFilter(color.getHexColor(), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    /**
     * Text, hint and underline of an edit field.
     */
    public boolean styleEditText(EditText editText)
    {
        boolean applied = paintText(editText, "generalFontColor");
        setHintTextColor(editText);
        // setEditTextBackground is the left operand, so it always runs; the hint's result is not
        // counted. The result is true if either the text or the underline was coloured.
        return setEditTextBackground(editText) || applied;
    }

    public boolean styleCheckBox(CheckBox checkBox)
    {
        ComplexColor color = getComplexColor("checkImageBackgroundColor");
        if (color == null || checkBox == null) {
            return false;
        }
        // The box takes the check colour in every state. The method returns true even when the
        // label colour is missing.
        checkBox.setButtonTintList(ColorStateList.valueOf(color.getHexColor()));
        paintText(checkBox, "generalFontColor");
        return true;
    }

    public boolean setSpinnerBackground(Spinner spinner)
    {
        // The whole background drawable is tinted with the border colour. A spinner without a
        // background returns false.
        return spinner != null && tint(spinner.getBackground(), "textFieldBoarderColor");
    }

    public boolean setProgressBarColor(ProgressBar progressBar)
    {
        // Identical to styleProgressBar with the activity indicator key.
        return styleProgressBar(progressBar, "activityIndicatorColor");
    }

    public boolean setProgressBarIcon(ProgressBar progressBar)
    {
        return false;
    }

    public boolean styleProgressBar(View progress)
    {
        return styleProgressBar(progress, "activityIndicatorColor");
    }

    /**
     * A ProgressBar gets the colour as its tint; a loading image gets it on its picture and
     * background.
     */
    public boolean styleProgressBar(View progress, String key)
    {
        ComplexColor color = getComplexColor(key);
        if (color == null || progress == null) {
            return false;
        }
        // Both tint lists are set so indeterminate and determinate bars match. Any other view gets
        // its image tinted, if it is an ImageView, and its background tinted. It returns true even
        // when neither drawable exists.
        if (progress instanceof ProgressBar) {
            ColorStateList tint = ColorStateList.valueOf(color.getHexColor());
            ((ProgressBar) progress).setIndeterminateTintList(tint);
            ((ProgressBar) progress).setProgressTintList(tint);
        } else {
            if (progress instanceof ImageView) {
                tint(((ImageView) progress).getDrawable(), key);
            }
            tint(progress.getBackground(), key);
        }
        return true;
    }

    /*------------------------------------ icons and images --------------------------------------*/

    /**
     * Returns the drawable, tinted with the icon colour when the design has one.
     */
    public Drawable setIconColor(Drawable drawable)
    {
        tint(drawable, "iconColor");
        return drawable;
    }

    public boolean setImageColor(ImageView imageView)
    {
        return imageView != null && tint(imageView.getDrawable(), "iconColor");
    }

    public boolean setImageLogo(ImageView imageView)
    {
        if (imageView == null) {
            return false;
        }
        // This takes the stored image named navigation_bar_logo. Without one, the view keeps its
        // current image and the method returns false.
        Drawable logo = new StoredImageFetcher(context).getImage("navigation_bar_logo");
        if (logo == null) {
            return false;
        }
        imageView.setImageDrawable(logo);
        return true;
    }

    /**
     * Reads the stored image name at its stored pixel size, for screens where the scaled fetch
     * gave nothing. Returns drawable when there is no stored image.
     */
    public Drawable huaweiWorkAroundSmallLogo(String name, Drawable drawable)
    {
        java.io.File file = new StoredImageFetcher(context).getFile(name);
        if (file == null) {
            return drawable;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false skips density scaling, so the bitmap keeps the file's pixel size. A
        // failed decode returns the drawable that was passed in.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return bitmap == null ? drawable : new BitmapDrawable(context.getResources(), bitmap);
    }

    public boolean setSecuritySquareBackgroundColor(View v)
    {
        return paintBackground(v, "squareButtonColor");
    }

    /**
     * The main page background: the status colour over the full view, with a strip of the tab
     * colour along the top.
     */
    public Drawable createMainPageSystemStatusBackground(int color, int tabBackgroundColor)
    {
        ColorDrawable tab = new ColorDrawable(tabBackgroundColor);
        ColorDrawable status = new ColorDrawable(color);
        // Layers draw in array order, so the tab strip is painted over the status colour.
        LayerDrawable layers = new LayerDrawable(new Drawable[]{status, tab});
        int strip = (int) (context.getResources().getDisplayMetrics().density * 48);
        layers.setLayerInset(1, 0, 0, 0, 0);
        // Zero insets plus a fixed height of 48 dp, for example 144 pixels at density 3, turn the
        // tab layer into a strip. With a height and no gravity, LayerDrawable aligns that strip to
        // the top.
        layers.setLayerHeight(1, strip);
        return layers;
    }

    public boolean setMainPageSystemStatusBackground(View mainLayout, RGSystem.SystemStatusCode systemStatus)
    {
        return false;
    }

    /*------------------------------------ scanner -----------------------------------------------*/

    public boolean setScannerFrameColor(View guideView)
    {
        // The guide view's background is tinted with the main button colour. A null view or
        // background returns false.
        return guideView != null && tint(guideView.getBackground(), "mainButtonColor");
    }

    public boolean setScannerInnerFrameColor(BarCodeScannerFragment scannerFragment)
    {
        return false;
    }

    public int getScannerTextColor()
    {
        // This follows getGeneralTextColor, so a design overriding that getter changes the scanner
        // text too.
        return getGeneralTextColor();
    }

    public boolean setScannerActivityColors(Activity activity)
    {
        if (activity == null) {
            return false;
        }
        // android.R.id.content is the activity's content root. It goes through
        // setScreenBackground, so a gradient screen colour is kept.
        View root = ((ViewGroup) activity.findViewById(android.R.id.content));
        return setScreenBackground(root);
    }
}
