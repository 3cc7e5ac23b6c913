/*
 * Carries one installed app's display name, package, formatted and raw size, install date and icon
 * for the list. Equality and hash code use only PackageName. A model built from a package name
 * alone therefore equals the full entry, which is what list removal by package relies on.
 */
package com.elrovex.simpleuninstaller.models;

import android.graphics.drawable.Drawable;

import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ApkModel {
    public String Appname = "";
    public String PackageName = "";
    public String AppSize = "";
    public long ByteSize = 0;
    public Date InstallDate;
    public Drawable Icon;

    public ApkModel() {
    }
    public ApkModel(String pkg) {
        this.PackageName = pkg;
    }
    public ApkModel(String name, String pkg, String size, Date installDate, Drawable icon) {
        this.Appname = name;
        this.PackageName = pkg;
        this.AppSize = size;
        this.InstallDate = installDate;
        this.Icon = icon;
    }

    /**
     * instanceof is false for null, so a null argument returns false before the cast.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ApkModel))
            return false;
        if (obj == this)
            return true;

        ApkModel rhs =(ApkModel) obj;
        return new EqualsBuilder().
            append(this.PackageName, rhs.PackageName).
            isEquals();
    }
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31). // two prime numbers
            append(this.PackageName).
            toHashCode();
    }
}
