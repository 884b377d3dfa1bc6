package fm.qingting.common.net
