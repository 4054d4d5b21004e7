<?xml version="1.0" encoding="UTF-8"?>
<!-- Formats the analysis report XML as plain HTML: report titles (with their ident) as headings (anchored by the report id that
     report references link to), fields, literals, sections, a table row for FORMAT_COLUMNS and unbroken text for
     FORMAT_VERBATIM. With includeHead=no only the body's content is written, to embed in another page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="no"/>
  <xsl:param name="includeHead" select="'yes'"/>
  <xsl:param name="verbose" select="false()"/>
  <xsl:param name="debug" select="false()"/>

  <xsl:template match="/reports">
    <xsl:choose>
      <xsl:when test="$includeHead = 'no'">
        <div class="reports"><xsl:apply-templates/></div>
      </xsl:when>
      <xsl:otherwise>
        <html>
          <head>
            <title>Dump analysis</title>
          </head>
          <body><xsl:apply-templates/></body>
        </html>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="report">
    <div class="report">
      <xsl:if test="@id"><a name="{@id}"/></xsl:if>
      <xsl:if test="string(@title) != '' and not(contains(@tag, 'TAG_HIDETITLE'))">
        <xsl:variable name="level" select="count(ancestor::report) + 1 + number(not(contains(@tag, 'TAG_MAJORHEADING')))"/>
        <xsl:element name="{concat('h', substring('1234566666', $level, 1))}">
          <xsl:value-of select="@title"/>
          <xsl:if test="string(@ident) != ''">: <xsl:value-of select="@ident"/></xsl:if>
        </xsl:element>
      </xsl:if>
      <xsl:apply-templates/>
    </div>
  </xsl:template>

  <xsl:template match="section">
    <div class="section">
      <xsl:if test="string(@name) != ''"><p><b><xsl:value-of select="@name"/></b></p></xsl:if>
      <xsl:apply-templates/>
    </div>
  </xsl:template>

  <xsl:template match="format[@type = 'FORMAT_COLUMNS']">
    <table width="100%" border="0"><tr>
      <xsl:for-each select="*">
        <td valign="top"><xsl:apply-templates select="." mode="inline"/></td>
      </xsl:for-each>
    </tr></table>
  </xsl:template>

  <xsl:template match="format">
    <div class="verbatim"><nobr><xsl:apply-templates select="*" mode="inline"/></nobr></div>
  </xsl:template>

  <xsl:template match="field | literal | message | reportref | identity">
    <div class="{local-name()}"><xsl:apply-templates select="." mode="inline"/></div>
  </xsl:template>

  <xsl:template match="field" mode="inline">
    <xsl:if test="string(@name) != ''"><b><xsl:value-of select="@name"/></b>: </xsl:if>
    <xsl:value-of select="."/>
  </xsl:template>

  <xsl:template match="literal" mode="inline">
    <xsl:value-of select="."/>
  </xsl:template>

  <xsl:template match="message" mode="inline">
    <i><xsl:value-of select="."/></i>
  </xsl:template>

  <xsl:template match="reportref" mode="inline">
    <b><xsl:value-of select="@name"/></b>: <a href="#{@ref}"><xsl:value-of select="@ident"/></a>
  </xsl:template>

  <xsl:template match="identity | section | format" mode="inline">
    <xsl:apply-templates select="*" mode="inline"/>
  </xsl:template>

  <xsl:template match="report" mode="inline">
    <xsl:apply-templates select="."/>
  </xsl:template>

  <xsl:template match="text()"/>
</xsl:stylesheet>
