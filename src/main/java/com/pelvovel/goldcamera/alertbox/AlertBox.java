package com.pelvovel.goldcamera.alertbox;

/**
 * What an alert view shows. The icon is a drawable name, resolved by the views at runtime.
 */
public class AlertBox {

    public interface OnTapListener {
        void onTap(AlertType alertType);
    }

    private final AlertType alertType;
    private final String title;
    private final int titleColor;
    private final String icon;
    private final String description;
    private OnTapListener onTapListener;

    AlertBox(AlertType alertType, String title, int titleColor, String icon, String description) {
        this.alertType = alertType;
        this.title = title;
        this.titleColor = titleColor;
        this.icon = icon;
        this.description = description;
    }

    public AlertType getAlertType() {
        return alertType;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public String getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    public void setOnTapListener(OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    /**
     * Called when the description is tapped. Without a listener the tap does nothing.
     */
    public void onTapped() {
        if (onTapListener != null) {
            onTapListener.onTap(alertType);
        }
    }
}
