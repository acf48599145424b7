/*
 * Implemented by objects that release their resources through one destroy call.
 */
package icatch.video.h264;

public interface BaseObject {   
    void destroy();
}
