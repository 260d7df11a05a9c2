/*
 * Holds one process-wide factory that hands out SeqDbTools for the SwissProt, GenBank and GenBank
 * structure backends. The instance is created once, by reflection, when the class is first
 * initialised.
 */
package com.zalvevio.api.clc.search;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

public abstract class SeqDbToolsFactory {

	private static SeqDbToolsFactory instance = null;

	static {
		try {
			instance = (SeqDbToolsFactory) Class.forName(
					"com.zalvevio.search.SeqDbToolsFactoryImpl")
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			// A failed load is only logged, so getInstance then returns null.
			ClcLogger.Core.error("", e);
		}
	}

	public static SeqDbToolsFactory getInstance() {
		return instance;
	}

	public abstract SeqDbTools getSwissProtTools(ApplicationContext context);

	public abstract SeqDbTools getGenBankTools(ApplicationContext context);

	public abstract SeqDbTools getGenBankStructureTools(ApplicationContext context);
}
