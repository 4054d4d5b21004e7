<?xml version="1.0" encoding="UTF-8"?>
<!-- Formats the analysis report XML as plain text: report titles (with their ident) as headings, "name: value" fields, literals,
     sections, a row of columns for FORMAT_COLUMNS and inline text for FORMAT_VERBATIM. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:param name="verbose" select="false()"/>
  <xsl:param name="debug" select="false()"/>
  <xsl:variable name="width" select="100"/>
  <xsl:variable name="spaces" select="'                                                                                                    '"/>

  <xsl:template match="/reports">
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template name="indent">
    <xsl:value-of select="substring($spaces, 1, 2 * (count(ancestor::report | ancestor::section) - 1))"/>
  </xsl:template>

  <xsl:template match="report">
    <xsl:if test="string(@title) != '' and not(contains(@tag, 'TAG_HIDETITLE'))">
      <xsl:variable name="ident" select="concat(substring(': ', 1, 2 * number(string(@ident) != '')), @ident)"/>
      <xsl:text>&#10;</xsl:text>
      <xsl:call-template name="indent"/>
      <xsl:choose>
        <xsl:when test="contains(@tag, 'TAG_MAJORHEADING')">
          <xsl:value-of select="concat('==== ', @title, $ident, ' ====')"/>
        </xsl:when>
        <xsl:otherwise>
          <xsl:value-of select="concat(@title, ':', substring-after($ident, ':'))"/>
        </xsl:otherwise>
      </xsl:choose>
      <xsl:text>&#10;</xsl:text>
    </xsl:if>
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="section">
    <xsl:if test="string(@name) != ''">
      <xsl:call-template name="indent"/>
      <xsl:value-of select="concat(@name, ':')"/>
      <xsl:text>&#10;</xsl:text>
    </xsl:if>
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="field | literal | message | reportref | identity">
    <xsl:call-template name="indent"/>
    <xsl:apply-templates select="." mode="inline"/>
    <xsl:text>&#10;</xsl:text>
  </xsl:template>

  <xsl:template match="format">
    <xsl:call-template name="indent"/>
    <xsl:apply-templates select="." mode="inline"/>
    <xsl:text>&#10;</xsl:text>
  </xsl:template>

  <!-- one line: the cells of a FORMAT_COLUMNS row padded to their share of the width (a longer value stands whole),
       other items side by side -->
  <xsl:template match="format" mode="inline">
    <xsl:variable name="format" select="."/>
    <xsl:for-each select="*">
      <xsl:variable name="text"><xsl:apply-templates select="." mode="inline"/></xsl:variable>
      <xsl:choose>
        <xsl:when test="$format/@type = 'FORMAT_COLUMNS' and position() != last()">
          <xsl:variable name="cell">
            <xsl:call-template name="column-width">
              <xsl:with-param name="args" select="normalize-space($format/@args)"/>
              <xsl:with-param name="index" select="position()"/>
            </xsl:call-template>
          </xsl:variable>
          <xsl:value-of select="$text"/>
          <xsl:value-of select="substring($spaces, 1, $cell - string-length($text))"/>
          <xsl:if test="string-length($text) &gt;= $cell"><xsl:text> </xsl:text></xsl:if>
        </xsl:when>
        <xsl:otherwise><xsl:value-of select="$text"/></xsl:otherwise>
      </xsl:choose>
    </xsl:for-each>
  </xsl:template>

  <!-- the width of column $index: its share of $width by the weights in $args ("2 1 1"), 20 without weights -->
  <xsl:template name="column-width">
    <xsl:param name="args"/>
    <xsl:param name="index"/>
    <xsl:param name="total" select="0"/>
    <xsl:param name="mine" select="0"/>
    <xsl:param name="position" select="1"/>
    <xsl:choose>
      <xsl:when test="$args = ''">
        <xsl:choose>
          <xsl:when test="$total = 0 or $mine = 0">20</xsl:when>
          <xsl:otherwise><xsl:value-of select="floor($width * $mine div $total)"/></xsl:otherwise>
        </xsl:choose>
      </xsl:when>
      <xsl:otherwise>
        <xsl:variable name="first" select="substring-before(concat($args, ' '), ' ')"/>
        <xsl:call-template name="column-width">
          <xsl:with-param name="args" select="normalize-space(substring-after($args, $first))"/>
          <xsl:with-param name="index" select="$index"/>
          <xsl:with-param name="total" select="$total + number($first)"/>
          <xsl:with-param name="mine" select="$mine + number($first) * number($position = $index)"/>
          <xsl:with-param name="position" select="$position + 1"/>
        </xsl:call-template>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="field" mode="inline">
    <xsl:if test="string(@name) != ''">
      <xsl:value-of select="concat(@name, ': ')"/>
    </xsl:if>
    <xsl:value-of select="."/>
  </xsl:template>

  <xsl:template match="literal | message" mode="inline">
    <xsl:value-of select="."/>
  </xsl:template>

  <xsl:template match="reportref" mode="inline">
    <xsl:value-of select="concat(@name, ': ', @ident)"/>
  </xsl:template>

  <xsl:template match="identity | section" mode="inline">
    <xsl:for-each select="*"><xsl:apply-templates select="." mode="inline"/></xsl:for-each>
  </xsl:template>

  <xsl:template match="report" mode="inline">
    <xsl:value-of select="@title"/>
  </xsl:template>

  <xsl:template match="text()"/>
</xsl:stylesheet>
