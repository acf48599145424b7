/*
 * Result codes 0–6 with a two-way mapping: toInt gives each constant's code, and generate turns a
 * code back into a constant.
 */
package icatch.video.h264.exception;

public enum LiteError {
    /**
     * Code 0 is the only value that generate turns into Ok.
     */
    Ok {

        @Override
        public int toInt() {
            return 0;
        }
    },
    Error {

        @Override
        public int toInt() {
            return 1;
        }
    },
    Connect_Error {

        @Override
        public int toInt() {
            return 2;
        }
    },
    Get_Moai_Profile_Error {

        @Override
        public int toInt() {
            return 3;
        }
    },
    Model_Not_Exit {

        @Override
        public int toInt() {
            return 4;
        }
    },
    HTTP_401 {
        @Override
        public int toInt() {
            return 5;
        }
    },
    PTZ_Unsupported {
        @Override
        public int toInt() {
            return 6;
        }
    };

    public abstract int toInt();

    /**
     * Inverse of toInt for codes 0–6; any other code, such as 7 or -1, maps to Error (1) rather
     * than Ok, so an unrecognised result is never read as success.
     */
    public static LiteError generate(int i) {
        LiteError liteError;
        switch (i) {
            case 0:
                liteError = Ok;
                break;
            case 1:
                liteError = Error;
                break;
            case 2:
                liteError = Connect_Error;
                break;
            case 3:
                liteError = Get_Moai_Profile_Error;
                break;
            case 4:
                liteError = Model_Not_Exit;
                break;
            case 5:
                liteError = HTTP_401;
                break;
            case 6:
                liteError = PTZ_Unsupported;
                break;
            default:
                liteError = Error;
        }
        return liteError;
    }
}
