<?xml version="1.0" encoding="UTF-8"?>
<helpset version="2.0">
  <title>Help</title>
  <maps>
    <homeID>BadHelpId</homeID>
    <mapref location="help/map.jhm"/>
  </maps>
  <view>
    <name>TOC</name>
    <label>Contents</label>
    <type>javax.help.TOCView</type>
    <data>help/toc.xml</data>
  </view>
</helpset>
