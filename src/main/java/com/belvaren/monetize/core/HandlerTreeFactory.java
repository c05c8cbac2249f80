package com.belvaren.monetize.core;

/**
 * Фабрика для получения нового дерева обработчиков
 */
public interface HandlerTreeFactory {
	/**
	 * Return a fresh tree on each call, because handlers keep their runner, state and next type as
	 * fields.
	 */
	public HandlerTree newInstance();
}
