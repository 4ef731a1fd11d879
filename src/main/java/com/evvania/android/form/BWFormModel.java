/*
 * Holds the data and callbacks for one form row and builds and fills its Android view. Callers use
 * createView to inflate a wrapper layout and put an inner layout into its child tagged "content",
 * then pass the result to prepareView, which looks up tagged children and fills them. The mode is
 * chosen in a fixed order: a button row wins over editing, editing picks the edit layout, and
 * anything else gets the normal label and detail layout. In edit mode, typed text goes through a
 * default text watcher into value, then to the OnValueChanged and OnValidate callbacks.
 */
package com.evvania.android.form;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvania.android.R;
import com.evvania.android.model.EidModel;

public class BWFormModel {

    /**
     * The wrap layout must contain a ViewGroup tagged "content", and the other three layouts must
     * carry the tags that prepareView and its helpers look up.
     */
    private int wrapLayoutResource = R.layout.bw_form_wrap;
    private int layoutResource = R.layout.bw_form;
    private int editLayoutResource = R.layout.bw_form_edit;
    private int buttonLayoutResource = R.layout.bw_form_button;
    private String title;
    private String detail;
    private String subdetail;
    private String value;
    private String valuePlaceholder;
    /**
     * Only setEditing changes this, and it does nothing while editable is false.
     */
    private boolean editing;
    private boolean editable = true;
    private TextWatcher textWatcher;
    /**
     * Runs after each text change in edit mode, but the default watcher discards its boolean
     * result.
     */
    private OnValidate onValidate;
    private int imageResource;
    private View.OnLongClickListener onLongClickListener;
    private View.OnClickListener onClickListener;
    /**
     * When null, the edit field loses its key listener, so it cannot be typed into.
     */
    private OnValueChanged onValueChanged;
    private int inputType = InputType.TYPE_CLASS_TEXT;
    private EidModel eidModel;
    private OnDeleted onDeleted;
    /**
     * Applied when imageResource is 0 or less; the default INVISIBLE keeps the image's space in
     * the row.
     */
    private int noImageVisibility = View.INVISIBLE;
    private boolean verified;
    private boolean visible = true;
    /**
     * Zero means no extra image; the extra button can still show while a deletable row is editing.
     */
    private int extraButtonResource = 0;
    private View.OnClickListener extraButtonClickListener;
    private boolean ignoreSeparator;
    private boolean isButton = false;
    private boolean isHorizontal = false;

    /**
     * The EditText in the edit layout must carry this tag.
     */
    public static final String EDIT_TEXT_VIEW_TAG = "edit";

    public BWFormModel() {

    }

    public BWFormModel(String text) {
        this.title = text;
        this.isButton = false;
    }

    public BWFormModel(String text, String detail, int imageResource) {
        this.title = text;
        this.detail = detail;
        this.imageResource = imageResource;
        this.isButton = false;
        this.isHorizontal = false;
    }

    public BWFormModel(String text, String detail, int imageResource, int extraButtonResource) {
        this(text, detail, imageResource);
        this.extraButtonResource = extraButtonResource;

    }

    /**
     * Passes image 0, so prepareView gives the image view noImageVisibility.
     */
    public BWFormModel(String text, String detail) {
        this(text, detail, 0);
    }

    public BWFormModel(String title, OnValueChanged onValueChanged) {
        this(title);
        this.onValueChanged = onValueChanged;
    }


    /**
     * The default watcher calls valueChanged on every edit only while tempChanges is true, and the
     * no-argument constructor leaves it true.
     */
    public static abstract class OnValueChanged {
        public boolean tempChanges = true;

        public OnValueChanged() {
        }

        protected OnValueChanged(boolean tempChanges) {
            this.tempChanges = tempChanges;
        }

        public abstract void valueChanged(String newValue);
    }


    /**
     * As a non-static inner class, each instance needs an enclosing BWFormModel.
     */
    public abstract class OnValidate {
        public abstract boolean validate(EditText editText, String value);
    }


    /**
     * The inner layout is attached as a child of the "content" group, and the wrap view is
     * returned; prepareView must still be called on it.
     */
    public View createView(LayoutInflater inflater) {
        View wrapView = inflater.inflate(getWrapLayoutResource(), null);
        ViewGroup content = (ViewGroup) wrapView.findViewWithTag("content");
        inflater.inflate(isEditing() && !isButton ? getEditLayoutResource() : getViewLayoutResource(), content);
        return wrapView;
    }

    /**
     * Button mode beats editing. For example, isButton true with editing true gives the button
     * layout, and neither flag set gives the normal layout.
     */
    private int getViewLayoutResource() {
        return isEditing() && !isButton ? getEditLayoutResource() : isButton ? getButtonLayoutResource() : getLayoutResource();
    }


    /**
     * The field shows title, not value, with valuePlaceholder as its hint. The default watcher is
     * registered ahead of any custom textWatcher, and neither is added when onValueChanged is
     * null.
     */
    protected void prepareViewEditing(View view) {
        EditText et = (EditText) view.findViewWithTag(EDIT_TEXT_VIEW_TAG);
        et.setInputType(getInputType());
        et.setText(title);
        et.setHint(valuePlaceholder);

        if (onValueChanged == null) {
            et.setKeyListener(null);// don't let it get the focus
        } else {
            addDefaultTextWatcher(et);

            if (textWatcher != null) {
                et.addTextChangedListener(textWatcher);
            }
        }
    }

    protected void prepareViewNormal(View view) {
        TextView labelField = (TextView) view.findViewWithTag("label");
        labelField.setText(title);

        TextView detailField = (TextView) view.findViewWithTag("detail");
        detailField.setText(detail);

        // GONE, unlike INVISIBLE, gives up the space when detail is null or "".
        int detailVisibility = (detail != null && !detail.equals("")) ? View.VISIBLE : View.GONE;
        detailField.setVisibility(detailVisibility);

        //label & detail are on same row
        if (isHorizontal) {
            // Only switches to horizontal; a false isHorizontal leaves the layout's own
            // orientation.
            LinearLayout wordLayout = (LinearLayout) view.findViewById(R.id.word_layout);
            wordLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    protected void prepareViewButton(View view) {
        TextView labelField = (TextView) view.findViewWithTag("title");
        labelField.setText(title);
    }

    /**
     * Fills the mode-specific fields first, then the image, the extra button and the row
     * listeners, in that order.
     */
    public void prepareView(View view) {
        if (isEditing() && !isButton) {
            prepareViewEditing(view);
        } else if (isButton) {
            prepareViewButton(view);
        } else {
            prepareViewNormal(view);
        }

        ImageView imageView = (ImageView) view.findViewWithTag("image");

        // For example, a verified row with a positive imageResource shows the badge composite from
        // getVerifiedBitmap rather than the plain resource.
        if (imageResource > 0) {
            if (verified) {
                imageView.setImageBitmap(getVerifiedBitmap(view.getContext(), imageResource));
            } else {
                imageView.setImageResource(imageResource);
            }
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(noImageVisibility);
        }

        ImageView extraButton = (ImageView) view.findViewWithTag("extra_button");
        // The model replaces the "extra_button" tag, so a click listener can reach it through
        // getTag, but the view no longer carries that lookup tag.
        extraButton.setTag(this);
        // For example, a deletable row in edit mode with extraButtonResource 0 shows the button
        // with the layout's own image and gets no click listener here.
        boolean isVisible = (isEditing() && isDeletable()) || (extraButtonResource != 0);
        extraButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        if (extraButtonResource != 0) {
            extraButton.setImageResource(extraButtonResource);
            extraButton.setOnClickListener(extraButtonClickListener);
        }

        // Edit rows keep whatever row listeners they had. Other rows get both listeners, and a
        // null getter result replaces the previous one.
        if (isEditing() && !isButton) return;

        view.setOnClickListener(getOnClickListener());

        view.setOnLongClickListener(getOnLongClickListener());
    }

    /**
     * Decodes both resources on every call. It widens the canvas by a third of the badge size,
     * draws the image offset by that much and draws the badge at the origin. For example, a 60x60
     * badge with a 100x100 image gives a 120x120 bitmap, with the image at (20,20) and the badge
     * covering its top-left 40x40 corner.
     */
    public Bitmap getVerifiedBitmap(Context context, int resourceImage) {

        Bitmap image = BitmapFactory.decodeResource(context.getResources(), resourceImage);
        Bitmap badge = BitmapFactory.decodeResource(context.getResources(), R.drawable.blue_share_badge);

        int deltaX = badge.getWidth() / 3;
        int deltaY = badge.getHeight() / 3;

        Bitmap bmOverlay = Bitmap.createBitmap(image.getWidth() + deltaX, image.getHeight() + deltaY, image.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(image, deltaX, deltaY, null);
        canvas.drawBitmap(badge, 0, 0, null);

        return bmOverlay;
    }


    /**
     * Callbacks are read through getters on each change, so setters called after the view is
     * prepared still take effect.
     */
    private void addDefaultTextWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Value is stored before either callback runs, so getValue inside them returns the
                // new text.
                setValue(editable.toString());

                if (getOnValueChanged() != null && getOnValueChanged().tempChanges) {
                    getOnValueChanged().valueChanged(getValue());
                }

                if (getOnValidate() != null) {
                    getOnValidate().validate(editText, editable.toString());
                }
            }
        });
    }

    public int getLayoutResource() {
        return layoutResource;
    }

    public void setLayoutResource(int layoutResource) {
        this.layoutResource = layoutResource;
    }

    public int getButtonLayoutResource() {
        return buttonLayoutResource;
    }

    public void setButtonLayoutResource(int buttonLayoutResource) {
        this.buttonLayoutResource = buttonLayoutResource;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Calling setEditable(false) after setEditing(true) leaves editing true, because this guard
     * only blocks later changes.
     */
    public void setEditing(boolean editing) {
        if (isEditable()) {
            this.editing = editing;
        }
    }

    public TextWatcher getTextWatcher() {
        return textWatcher;
    }

    public void setTextWatcher(TextWatcher textWatcher) {
        this.textWatcher = textWatcher;
    }

    public OnValidate getOnValidate() {
        return onValidate;
    }

    public void setOnValidate(OnValidate onValidate) {
        this.onValidate = onValidate;
    }

    /**
     * Filled by the default watcher while editing; prepareViewEditing does not show it.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public OnValueChanged getOnValueChanged() {
        return onValueChanged;
    }

    public void setOnValueChanged(OnValueChanged onValueChanged) {
        this.onValueChanged = onValueChanged;
    }

    public String getValuePlaceholder() {
        return valuePlaceholder;
    }

    public void setValuePlaceholder(String valuePlaceholder) {
        this.valuePlaceholder = valuePlaceholder;
    }

    public String getSubdetail() {
        return subdetail;
    }

    public void setSubdetail(String subdetail) {
        this.subdetail = subdetail;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getEditLayoutResource() {
        return editLayoutResource;
    }

    public void setEditLayoutResource(int editLayoutResource) {
        this.editLayoutResource = editLayoutResource;
    }

    public int getWrapLayoutResource() {
        return wrapLayoutResource;
    }

    public void setWrapLayoutResource(int wrapLayoutResource) {
        this.wrapLayoutResource = wrapLayoutResource;
    }


    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public View.OnLongClickListener getOnLongClickListener() {
        return onLongClickListener;
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    public void setExtraButtonClickListener(View.OnClickListener onClickListener) {
        this.extraButtonClickListener = onClickListener;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }


    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public int getImageResource() {
        return imageResource;
    }

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }

    public boolean isIgnoreSeparator() {
        return ignoreSeparator;
    }

    public void setIgnoreSeparator(boolean ignoreSeparator) {
        this.ignoreSeparator = ignoreSeparator;
    }

    public EidModel getEidModel() {
        return eidModel;
    }

    public void setEidModel(EidModel eidModel) {
        this.eidModel = eidModel;
    }

    public OnDeleted getOnDeleted() {
        return onDeleted;
    }

    public void setOnDeleted(OnDeleted onDeleted) {
        this.onDeleted = onDeleted;
    }

    /**
     * A row counts as deletable exactly when an OnDeleted is set; here, that only affects extra
     * button visibility.
     */
    public boolean isDeletable() {
        return onDeleted != null;
    }

    public int getNoImageVisibility() {
        return noImageVisibility;
    }

    public void setNoImageVisibility(int noImageVisibility) {
        this.noImageVisibility = noImageVisibility;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isButton() {
        return isButton;
    }

    /**
     * Button mode overrides editing in both layout choice and view preparation.
     */
    public void setButton(boolean button) {
        isButton = button;
    }

    public boolean isHorizontal() {
        return isHorizontal;
    }

    public void setHorizontal(boolean horizontal) {
        isHorizontal = horizontal;
    }


    public interface OnDeleted {
        void deleted(BWFormModel bwFormModel);
    }

}
