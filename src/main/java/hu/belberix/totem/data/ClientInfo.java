/*
 * Update metadata from the client-info endpoint. sha256 is the value a caller can pass to
 * ApiClient.downloadUpdate.
 */
package hu.belberix.totem.data;

public final class ClientInfo
{
    public String version = "";
    public String announcement = "";
    public String publishedAt = "";
    public String downloadUrl = "";
    public String sha256 = "";
    public boolean downloadAvailable;
}
