package com.dranetec.sdk.config;

import java.io.Serializable;

/**
 * Base class for configs
 */
public class BaseConfig implements Serializable {
}
