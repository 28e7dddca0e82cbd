/*
 * Value type that pairs a display label with a package name. Equality and hashing use only the
 * package name, so two instances with different labels but the same package are equal.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;

public final class InstalledPackage {

    public final String label;
    public final String packageName;

    InstalledPackage(String label, String packageName) {

        this.label = label;
        this.packageName = packageName;
    }

    public final String getVersionName(Context context) {

        PackageInfo packageInfo = PackageInfoUtil.queryPackageInfo(context, packageName);
        // Returns the marker "<Not Installed>" when the lookup finds no such package.
        return ((packageInfo != null) ? packageInfo.versionName : "<Not Installed>");
    }

    @Override
    public final int hashCode() {

        final int prime = 31;

        int result = 1;
        // Computed as 31 * 1 + the name's hash, so a null name hashes to 31.
        result = (prime * result) + ((packageName == null) ? 0 : packageName.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {

        if (this == obj) {

            return true;
        } else if (obj == null) {

            return false;
        } else if (getClass() != obj.getClass()) {

            return false;
        }

        InstalledPackage other = (InstalledPackage) obj;
        return (packageName == null) ? (other.packageName == null) : packageName.equals(other.packageName);
    }

    @Override
    public final String toString() {

        // For example, label "Demo" with package "com.example.demo" gives
        // "Demo(com.example.demo)".
        StringBuilder sb = new StringBuilder(label);
        sb.append("(") .append(packageName).append(")");
        return sb.toString();
    }
}
