package jp.calbelix.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * シェア機能パラメータ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Share {
}
