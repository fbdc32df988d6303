/*
 * Mutable holder for one panel's login details (username, password, pincode) plus an image name
 * and panel ID, with helpers to validate and compare the credentials.
 */
package com.fendavel.irisco.utils;

import com.fendavel.irisco.system.RGUser;

public class ControlPanel {
    private String username, password, pincode, image, panelId;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPanelId() {
        // Lazily falls back to the current RGUser user name and caches it, so later changes there
        // are not picked up.
        if (panelId == null) {
            panelId = RGUser.getInstance().getUserName();
        }
        return panelId;
    }

    public void setPanelId(String panelId) {
        this.panelId = panelId;
    }

    public int getImageIndex() {
        if (image == null) {
            return -1;
        }
        // Uses the last character as the index, e.g. "panel3" gives 3. A non-digit gives
        // Character.getNumericValue's result: -1 for symbols and 10 and up for letters.
        return Character.getNumericValue(image.charAt(image.length() - 1));
    }

    /**
     * All three credentials must be non-null and non-empty; image and panel ID are not checked.
     */
    public boolean isValidInfo() {
        return username != null && username.length() > 0
                && password != null && password.length() > 0
                && pincode != null && pincode.length() > 0;

    }

    /**
     * Compares only username, password and pincode, not image or panel ID; a null field here or a
     * null panel ends in the caught NullPointerException and false.
     */
    public boolean isPanelInfoEquals(ControlPanel panel) {
        try {
            return username.equals(panel.getUsername()) && password.equals(panel.getPassword())
                    && pincode.equals(panel.getPincode());
        } catch (NullPointerException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Username: " + username + "\n" +
                "Password: " + password + "\n" +
                "Pincode: " + pincode + "\n" +
                "Panel ID: " + panelId + "\n" +
                "Image: " + image;
    }
}
