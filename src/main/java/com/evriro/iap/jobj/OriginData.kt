/*
 * Groups the parsed product definitions and pack definitions together.
 */
package com.evriro.iap.jobj

class OriginData // 原初数据格式，用于服务器和本地配置文件的解析
    constructor(
    val products: List<OriginProduct>,
    val packs: List<OriginPack>
)
