package com.fendavel.irisco.cloud.model;

import com.fendavel.irisco.R;

/**
 * The picture a user chose for a site. The names match the tags of the picker views, so
 * valueOf(view.getTag().toString()) gives the chosen icon.
 */
public enum SiteIcon {
	HOME(R.drawable.site_icon_home),
	HOUSE(R.drawable.site_icon_house),
	OFFICE(R.drawable.site_icon_office),
	STORE(R.drawable.site_icon_store);

	private final int iconResource;

	SiteIcon(int iconResource) {
		this.iconResource = iconResource;
	}

	public int getIconResource() {
		return iconResource;
	}
}
