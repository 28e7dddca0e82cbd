package unnamed;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

final class BikeSpeedListener extends AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver
{
	final BikeCadenceSpeedService owner;
	BikeSpeedListener(BikeCadenceSpeedService b,BigDecimal circ) {
		super(circ);
		owner=b;
	}
	public void onNewCalculatedSpeed(
			long estTimestamp,
			EnumSet<EventFlag> eventFlags,
			BigDecimal calculatedSpeed)
	{
		// calculatedSpeed is in m/s.  We need it in km/h.
		owner.speed2=(float)(3.6*calculatedSpeed.floatValue());
		if (!owner.speedStarted && owner.speed2>0)
			owner.speedStarted=true;
		// Distance accumulates on every event; only a changed speed is published.
		final boolean speedChanged = owner.speed2!=owner.lastSpeed;
		owner.lastSpeed=owner.speed2;
		//accumulate distance
		if (owner.lastSpeedTime!=-1) {
			double elapsed=(System.nanoTime()-owner.lastSpeedTime)/1000000000.0;
			// Gaps of 2 s or more add nothing. At 18 km/h (5 m/s) over 0.5 s, 2.5 m is added,
			// but the int compound assignment truncates the sum.
			if (elapsed<2)
				owner.accumulatedDistance+=elapsed*(owner.speed2*1000.0f/3600.0f);
		}
		owner.lastSpeedTime=System.nanoTime();
		if (speedChanged)
			owner.publishData();
	}
}
