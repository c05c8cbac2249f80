/*
 * Callback through which a scenario error is reported with its payment arguments.
 */
package com.belvaren.monetize.core;

import com.belvaren.monetize.entity.args.PayMethodArgsWrapper;

public interface ScenariosListener {
    void onReceiveScenariosErrorInternal(PayMethodArgsWrapper payArgs);
}
