package com.zalvevio.api.clc.migration;

import com.zalvevio.api.base.math.misc.Target;

public final class NoMigration extends AbstractMigration<Object> {

    /**
     * Overwritten by the constructor, even when the argument is null.
     */
    private String informationText = "No information given";

    /**
     * 
     * @param from
     * @param to
     * @param informationText Information to tell user why no migration has been done
     */
    public NoMigration(double from, double to, String informationText) {
        super(from, to);
        this.informationText = informationText;
    }

    @Override
    public boolean doMigrate(Object tobemigrated, Target<String> messages, Target<String> errors) {
        // Always throws instead of returning false, so the caller receives informationText as the
        // exception message.
        throw new MigrationException(informationText);
    }

    /**
     * The message explaining why the migration cannot be done; migrating
     * throws a <code>MigrationException</code> with this text.
     * @return Information text
     */ 
    public String informationText() {
        return informationText;
    }


}
