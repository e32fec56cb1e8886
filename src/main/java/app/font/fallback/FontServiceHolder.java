/*
 * Lazily creates and returns one shared RemoteFontService as the FontService implementation.
 */
package app.font.fallback;

import com.fenlerel.remote.RemoteFontService;

public class FontServiceHolder {
    static RemoteFontService service = null;
    public static FontService getService(){
        if(service==null){
            service = new RemoteFontService();
        }
        return service;
    }
}
