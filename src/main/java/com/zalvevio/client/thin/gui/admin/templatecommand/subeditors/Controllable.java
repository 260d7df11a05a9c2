package com.zalvevio.client.thin.gui.admin.templatecommand.subeditors;

public interface Controllable {
}
