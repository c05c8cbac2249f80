package com.belvaren.monetize.core;

/** Интерфейс для работы с Monetize.
 *
 *
 */
public interface IMonetizeService extends IMonetizeServiceExternal, IMonetizeServiceInternal {
}
