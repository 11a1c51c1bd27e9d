package com.dalnenor.bleapi.events.NewScalePostEvent;

/**
 * Whether the scale accepted the consent code.
 */
public class ShowConsentCodeStatus {

	private final boolean consentCodeAccepted;

	public ShowConsentCodeStatus(boolean consentCodeAccepted) {
		this.consentCodeAccepted = consentCodeAccepted;
	}

	public boolean isConsentCodeAccepted() {
		return consentCodeAccepted;
	}
}
