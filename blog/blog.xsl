<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/html">
<html>
<head><title>Photo blog</title></head>
<body>
<xsl:for-each select="section">
<div>
<p><xsl:value-of select="date"/><xsl:if test="new='true'"> NEW</xsl:if></p>
<p><xsl:value-of select="item/body"/></p>
<xsl:choose>
<xsl:when test="item/image/type='jpg'"><img src="{dir}/{item/image/file}"/></xsl:when>
<xsl:otherwise><a href="{dir}/{item/image/file}"><xsl:value-of select="item/image/file"/></a></xsl:otherwise>
</xsl:choose>
</div>
</xsl:for-each>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
