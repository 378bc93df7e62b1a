/**
 * An item that can be stored with its data and metadata and reports its title and path.
 */
public interface Storable
{
	void store(byte[] data, String metadata);
	
	String getTitle();
	
	String getPath();
}
