/*
 * Timer task whose every run asks the vault to check its Luna login and log in again when lost.
 */
package dk.dortaren.nsp.nll;

import java.util.TimerTask;

public class EnsureConnectionTask extends TimerTask {
	private final LunaCredentialVault lunaCredentialVault;

	public EnsureConnectionTask(LunaCredentialVault lunaCredentialVault) {
		this.lunaCredentialVault = lunaCredentialVault;
	}
	
	@Override
	public void run() {
		// Exceptions are caught and logged inside this call, so a failed reconnect does not end
		// the timer's schedule.
		lunaCredentialVault.ensureConnection();
	}

}
