/*
 * Request kinds with fixed integer codes from toInt: 0 Unknown, 1 Normal, 2 Tricky; no reverse
 * lookup is defined here.
 */
package icatch.video.h264.Enumeration;

public enum RequestMethod {

    Unknown {

        @Override
        public int toInt() {
            return 0;
        }

    },
    Normal {

        @Override
        public int toInt() {
            return 1;
        }
    },
    Tricky {

        @Override
        public int toInt() {
            return 2;
        }
    };

    public abstract int toInt();
}
