/*
 * Modify actions with integer codes, where toInt gives each constant's code and generate turns a
 * code back into a constant.
 */
package icatch.video.h264.Enumeration;

public enum ModifyAction {
		
	Unknown{
		
		@Override
		public int toInt() {
			return -1;
		}	
		
	},
	New{	
		@Override
		public int toInt() {
			return 0;
		}		
	},
	Edit{
	
		@Override
		public int toInt() {
			return 1;
		}			
	},	
	Delete{	
		@Override
		public int toInt() {
			return 2;
		}		
	},
	Cancel{
		@Override
		public int toInt() {			
			return 3;
		}
	};	
	
	public abstract int toInt();	
        /**
         * Maps 0–3 to New, Edit, Delete and Cancel; every other code, including Unknown's own -1,
         * gives Unknown, so the round trip holds for all five constants.
         */
        public static ModifyAction generate(int i){
        ModifyAction ModifyAction;
        switch (i){
        case 0:
                ModifyAction = New;
            break;
        case 1:
                ModifyAction = Edit;
            break;
        case 2:
                ModifyAction = Delete;
            break;
        case 3:
            ModifyAction = Cancel;
        	break;
        default:
                ModifyAction = Unknown;
        }
        return ModifyAction;
    }    
	
}
