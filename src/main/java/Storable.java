/**
 * An item that can be stored with its data and metadata and reports its URL and path.
 */
public interface Storable
{
	void store(byte[] data, String metadata);
	
	String getUrl();
	
	String getPath();
}
