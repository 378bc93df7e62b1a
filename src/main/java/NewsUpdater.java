/*
 * Polls a news service on a background thread every five minutes. It keeps the stored news of the
 * current language in GameThread.storage under keys that end in the language. The constructor
 * loads the stored list and reports it to GameThread. run sends one request at once and then one
 * per interval until it is interrupted. addNews drops items whose id is already held, puts the
 * rest at the front, saves the list and reports the unread count. setLanguage saves the current
 * state under the old keys before it switches.
 */
import java.util.Vector;

public final class NewsUpdater extends Thread
{
	private int gameId;
	private String gameVersion;
	private int userId;
	private int apiVersion;
	private String language;
	private int[] specialIds;
	private String lastIdKey;
	private String storedCountKey;
	private String newsKey;
	/**
	 * Id of the first valid item in the list, sent as last_id.
	 */
	private long lastId;
	/**
	 * Number of valid items at the last save. loadNews is given this count.
	 */
	private long storedCount;
	private Vector news = null;
	private boolean stopped = false;
	
	private void loadLanguage(String lang){
		language = lang;
		lastIdKey = "lstnid" + language;
		storedCountKey = "strnid" + language;
		newsKey = "newsst" + language;

		lastId = GameThread.storage.getLong(lastIdKey, 0L);
		long count = GameThread.storage.getLong(storedCountKey, 0L);
		storedCount = count;
		if (count != 0){
			news = GameThread.storage.loadNews(newsKey, (int)storedCount);
		}
		else {
			news = null;
		}
		// Reports the stored list with the flag false; addNews reports its new items with the flag
		// true.
		GameThread.instance.updateNews(countUnread(), news, false);
	}
	
	private void saveReadCount(){
		int lastNewsId;
		// Nothing is written when the list has no valid item, so the stored keys keep their old
		// values.
		if (countValid() != 0){
			lastNewsId = 0;
			if (news != null){
				// The list is kept newest first, so the loop takes the id of the first valid item.
				for (int i = 0; i < news.size(); ++i){
					NewsItem lNews = (NewsItem)news.elementAt(i);
				  if (lNews.isValid()){
				  	lastNewsId = lNews.id;
				  	break;
				  }
				}
			}
			GameThread.storage.putLong(lastIdKey, lastNewsId);
			lastId = lastNewsId;
			GameThread.storage.saveNews(newsKey, news);
			storedCount = countValid();
			GameThread.storage.putLong(storedCountKey, storedCount);
		}
	}
	
	
	/**
	 * Counts the items not yet marked read. Returns 0 when there is no list.
	 */
	public final int countUnread(){
		
		if (news != null){
		  int count = 0;
		  
		  for (int i = 0; i < news.size(); ++i){
		  	if (!((NewsItem)news.elementAt(i)).read){
		  		++count;
		  	}
		  }
		  return count;
		}
		else {
			return 0;
		}
	}
	
	
	
	public final void setLanguage(String locale){
		// The same language does nothing. saveReadCount must run before loadLanguage, which
		// changes the keys to the new language.
		if (language.equals(locale)) return;
		saveReadCount();
		loadLanguage(locale);
		requestNews(false);
	}
	
	private int countValid(){
		int count = 0;
		
		if (news != null){ 
		  for (int i = 0; i < news.size(); ++i){
		  	if (((NewsItem)news.elementAt(i)).isValid()){
		  		++count;
		  	}
		  }
		}
		return count;
	}
	
	
	/**
	 * Marks the first item with this id and saves the whole list; an unknown id changes nothing.
	 */
	public final void markRead(int newsId){
		for (int i = 0; i < news.size(); ++i){
		  NewsItem lNews = (NewsItem)news.elementAt(i);
			if (lNews.id == newsId){
				lNews.read = true;
				GameThread.storage.saveNews(newsKey, news);
			  return;
			}
		}
	}
	
	private void requestNews(boolean initialSync){

		String url = "http://wap.news-service.example/external/api/news/latest/?user_id=" + userId + "&game_version=" + gameVersion + "&lang=" + language + "&game_id=" + gameId + "&api_version=" + apiVersion + "&last_id=" + lastId;

		if (specialIds != null){
			for (int i=0; i < specialIds.length; i++){
				// Each special id is added as its own repeated parameter.
				url+="&special="+specialIds[i];
			}
		}
		NewsLoader.load(url, initialSync);
	}
	
	public final void addNews(Vector newNews){
		if (newNews == null || newNews.size() == 0){
			return;
		}
		// Walks backwards so that removing index i does not shift the items still to be checked.
		for (int i = newNews.size() - 1; i >= 0; --i){
			// drops items already held, so a repeated answer adds nothing
			for (int j = 0; news != null && j < news.size(); ++j){
				if (((NewsItem)news.elementAt(j)).id == ((NewsItem)newNews.elementAt(i)).id){
					newNews.removeElementAt(i);
					break;
				}
			}
		}
		int numNewNews = newNews.size();
		GameThread.instance.logMessage("numNewNews = " + numNewNews);
		GameThread.instance.logMessage("numStoredNews = " + storedCount);
		if (news == null){
			news = new Vector();
		}
		// Each item is inserted at index 0, so the last element of newNews ends up first.
		for (int i = 0; i < numNewNews; ++i){
		  news.insertElementAt(newNews.elementAt(i), 0);
		}
		saveReadCount();
		GameThread.instance.updateNews(countUnread(), newNews, true);
	}
	
	public final void run(){
		requestNews(true);
		// Asks again every 5 minutes. An interrupt ends the loop and stops the
		// service.
		while (!stopped){
		  try {
		    sleep(5*1000*60);
		  }
		  catch (InterruptedException ex){
		  	GameThread.instance.logMessage(getClass().getName() + ": interrupted (" + ex.getMessage() + ")");
		  	stopped = true;
		  }
		  if (!stopped) requestNews(false);
		}
		// Runs once the loop ends after an interrupt.
		Downloader.stopAll();
	}
	
	public NewsUpdater(int gameId, String gameVersion, int reservedId, int reservedValue, int userId, int reservedParam, String language, int[] specialIds){
		this.gameId = gameId;
		this.gameVersion = gameVersion;
		this.userId = userId;
		this.language = language;
		// The API version sent is always 1.
		apiVersion = 1;
		this.specialIds = specialIds;
		loadLanguage(language);
	}
}
