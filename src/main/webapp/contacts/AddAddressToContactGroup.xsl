<?xml version="1.0" encoding="UTF-8"?>
<!-- The page of contacts/AddAddressToContactGroup: the shared view at the webapp root. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:include href="view.xsl"/>
</xsl:stylesheet>
