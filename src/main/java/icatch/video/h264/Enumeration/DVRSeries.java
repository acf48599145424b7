/*
 * Maps DVR series to integer codes 0–3 and back: toInt gives each constant's code, generate turns
 * a code into a constant, and toString turns a code straight into a display label.
 */
package icatch.video.h264.Enumeration;

public enum DVRSeries {
		
	Unknown{
		
		@Override
		public int toInt() {
			return 0;
		}	
		
	},
	X11{	
		@Override
		public int toInt() {
			return 1;
		}		
	},
	X11Z{
	
		@Override
		public int toInt() {
			return 2;
		}			
	},	
	Moai{	
		@Override
		public int toInt() {
			return 3;
		}		
	};
	
	public abstract int toInt();	
	
    public static String toString(int i) {
        String str;
        switch (i){
        case 0:
            str = "Unknow";
            break;
        case 1:
            str = "X11";
            break;
        case 2:
            str = "X11Z";
            break;
        case 3:
        	str = "Moai";
        	break;
        default:
           str = "=_=";
        }
        return str;
    }
	
    /**
     * Inverse of toInt for codes 0–3; any other code, such as 7 or -1, falls back to Unknown, the
     * same result as code 0.
     */
    public static DVRSeries generate(int i){
    	DVRSeries dvrseries;
        switch (i){
        case 0:
        	dvrseries = Unknown;
            break;
        case 1:
        	dvrseries = X11;
            break;
        case 2:
        	dvrseries = X11Z;
            break;
        case 3:
        	dvrseries = Moai;
        	break;
        default:
        	dvrseries = Unknown;
        }
        return dvrseries;
    }    
	
}
