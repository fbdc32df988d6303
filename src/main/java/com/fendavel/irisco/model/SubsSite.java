package com.fendavel.irisco.model;

import com.fendavel.irisco.cloud.model.Site;

/**
 * A site in the list of sites to keep when a plan covers fewer sites: the site, whether it is the
 * site being worked on, and whether the user chose to keep it.
 */
public class SubsSite implements Cloneable {

    private Site site;
    private boolean workingSite;
    private boolean check;

    public void fromSite(Site site) {
        this.site = site;
    }

    public Site getSite() {
        return site;
    }

    public void setWorkingSite(boolean workingSite) {
        this.workingSite = workingSite;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    /**
     * A shallow copy: the copy shares the Site and has its own check.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
