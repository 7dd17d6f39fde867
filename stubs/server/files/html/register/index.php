<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>注册示例出行</title></head>
<body><h1>注册示例出行</h1><p>下载应用，用手机号注册即可租车或出租爱车。</p></body></html>
