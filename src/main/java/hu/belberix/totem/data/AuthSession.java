/*
 * The result of login or register as filled by SnapshotParser.parseAuthSession. Fields default to
 * empty values and an empty LicenseInfo.
 */
package hu.belberix.totem.data;

public final class AuthSession
{
    public String token = "";
    public String sessionExpiresAt = "";
    public LicenseInfo license = new LicenseInfo();
}
