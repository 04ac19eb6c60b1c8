/*
 * Report built by the superclass constructor with 2; count and sector index are 0.
 */
package app.track;

public class BasicReport extends DeviceInfoBuilder {

	public BasicReport(long pTimestamp, String pText){
		super(pTimestamp, pText, 2);
	}

	@Override
	public int getCount(){
		return 0;
	}

	@Override
	public int getSectorIndex(){
		return 0;
	}  
}
