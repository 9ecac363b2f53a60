/*
 * Filled by CameraControllerImpl.getCameraConfig; displayOrientation is in degrees from 0 to 359.
 */
package unnamed;

/**
 * The opened camera's id and facing, and the display orientation its preview needs.
 */
public class CameraConfig {

    public int cameraId;
    public int facing;
    public int displayOrientation;
}
