/*
 * A user's license state and permissions. weeklyLimit and weeklyRemaining are boxed, so null is
 * kept apart from 0.
 */
package hu.belberix.totem.data;

public final class LicenseInfo
{
    public int id;
    public String email = "";
    public String displayName = "";
    public String licenseType = "";
    public String licenseLabel = "";
    public String licenseStatus = "";
    public String licenseExpiresAt = "";
    public String schoolName = "";
    public boolean valid;
    public boolean canSearch;
    public boolean canEdit;
    public Integer weeklyLimit;
    public int weeklyUsed;
    public Integer weeklyRemaining;
}
